/*
 * Base row for the feed list: it sets list-row layout params, full width and content height, with
 * 8 pixels of right padding.
 */
package us.elririo.view.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public class BaseFeedItemView  extends LinearLayout {
	
	private static final String TAG = "AlertUsBaseFeedItemView";
	
	public BaseFeedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		setPadding(0, 0, 8, 0);
	}
}
