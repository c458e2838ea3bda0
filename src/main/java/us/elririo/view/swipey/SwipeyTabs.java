package us.elririo.view.swipey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A strip of page tabs that follows a ViewPager: the selected page's tab sits in the middle,
 * marked as selected and underlined; its neighbours lean on the left and right edges, and the
 * others wait off-screen. While the pager scrolls the tabs slide between these places. The pager's
 * listener forwards its events to onPageScrolled, onPageSelected and onPageScrollStateChanged.
 */
public class SwipeyTabs extends ViewGroup {

    private static final String TAG = "AlertUsSwipeyTabs";

    private static final int INDICATOR_HEIGHT_DP = 3;

    private SwipeyTabsAdapter mAdapter;
    /** Selected page. */
    private int mCurrentPos;
    /** Page at the left of the pager's visible area and how far the next page has come in. */
    private int mScrollPos;
    private float mScrollOffset;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;

    public SwipeyTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicatorHeight = (int) (INDICATOR_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Builds one tab per page of the adapter and selects the first page.
     */
    public void setAdapter(SwipeyTabsAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        mCurrentPos = mScrollPos = 0;
        mScrollOffset = 0;
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                addView(mAdapter.getTab(i, this));
            }
        }
        updateSelection();
        requestLayout();
    }

    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mScrollPos = mCurrentPos;
            mScrollOffset = 0;
            requestLayout();
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mScrollPos = position;
        mScrollOffset = positionOffset;
        requestLayout();
    }

    public void onPageSelected(int position) {
        mCurrentPos = position;
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mScrollPos = position;
            mScrollOffset = 0;
        }
        updateSelection();
        requestLayout();
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == mCurrentPos);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom() + mIndicatorHeight, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        height += getPaddingTop() + getPaddingBottom() + mIndicatorHeight;
        setMeasuredDimension(width, resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int[] from = getTabLefts(mScrollPos);
        int[] to = mScrollPos + 1 < count ? getTabLefts(mScrollPos + 1) : from;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (int) (from[i] + (to[i] - from[i]) * mScrollOffset);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    /**
     * Left edge of every tab, relative to the content area, when the given page is selected.
     */
    private int[] getTabLefts(int page) {
        int count = getChildCount();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int[] lefts = new int[count];
        page = Math.max(0, Math.min(page, count - 1));
        int pageWidth = getChildAt(page).getMeasuredWidth();
        lefts[page] = (width - pageWidth) / 2;
        // Neighbours lean on the edges but never cover the middle tab; the others are stacked
        // beyond them.
        for (int i = page - 1; i >= 0; i--) {
            int w = getChildAt(i).getMeasuredWidth();
            lefts[i] = i == page - 1 ? Math.min(0, lefts[page] - w) : lefts[i + 1] - w;
        }
        for (int i = page + 1; i < count; i++) {
            int w = getChildAt(i).getMeasuredWidth();
            lefts[i] = i == page + 1 ? Math.max(width - w, lefts[page] + pageWidth)
                    : lefts[i - 1] + getChildAt(i - 1).getMeasuredWidth();
        }
        return lefts;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // The underline sits under the middle of the strip, as wide as the tab passing through it.
        int page = Math.max(0, Math.min(mScrollPos, count - 1));
        float w = getChildAt(page).getMeasuredWidth();
        if (page + 1 < count) {
            w += (getChildAt(page + 1).getMeasuredWidth() - w) * mScrollOffset;
        }
        View selected = getChildAt(Math.max(0, Math.min(mCurrentPos, count - 1)));
        if (selected instanceof TextView) {
            mIndicatorPaint.setColor(((TextView) selected).getCurrentTextColor());
        }
        float center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(center - w / 2, bottom - mIndicatorHeight, center + w / 2, bottom, mIndicatorPaint);
    }
}
