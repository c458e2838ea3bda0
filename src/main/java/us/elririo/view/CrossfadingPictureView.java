/*
 * Crossfades between two stacked picture views when a new member picture is shown, and fades the
 * whole frame in or out. The two views swap roles on every change. The hidden one loads the new
 * picture and fades in on top while the visible one fades out, so the next change reuses the view
 * just hidden. A shared listener sets whichever view it was last given to INVISIBLE when the
 * fade-out ends. The drawable state gains an alert state when the current member is in alert.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import us.elririo.R;
import us.elririo.model.MemberModel;

/**
 * CrossfadingPictureView
 * Holds two stacked picture views (current and next) and crossfades
 * between them when a new member picture is shown.
 */
public class CrossfadingPictureView extends FrameLayout {
    private static final String TAG = "AlertUsCrossfadingPicture";
    
    private Animation mShowAnimation, mHideAnimation;
    private MemberModel mMember;
    /**
     * One listener serves both playHide and hide. setView must run before each fade-out starts,
     * because the listener hides whichever view it holds when the animation ends.
     */
    private HideAnimationListener mHideListener = new HideAnimationListener();
    private AUPictureView mCurrentPicture;
    private AUPictureView mNextPicture;
    
    public CrossfadingPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.crossfading_picture, this);
        
        mCurrentPicture = (AUPictureView)findViewById(R.id.imgAvatar);
        mNextPicture = (AUPictureView)findViewById(R.id.imgAvatar2);
        mHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.au_fade_out);
        mHideAnimation.setAnimationListener(mHideListener);
        mShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.au_fade_in);
    }
    
    public void showMemberPicture(MemberModel member) {
        mMember = member;
        
        // show picture on next view
        mNextPicture.showPicture(member.getPicture());
        // hide currentView animation
        playHide(mCurrentPicture);
        // Show next view on top and animate;
        mNextPicture.startAnimation(mShowAnimation);
        // bringToFront lifts the incoming view above the outgoing one so the fade-in covers it.
        mNextPicture.bringToFront();
        mNextPicture.setVisibility(View.VISIBLE);
        // Swap currentview and nextview
        AUPictureView tempPicture = mCurrentPicture;
        mCurrentPicture = mNextPicture;
        mNextPicture = tempPicture;
        // Update state of mCurrentPicture for alert status
        refreshDrawableState();
    }
    
    private void playHide(View v) {
        mHideListener.setView(v);
        v.startAnimation(mHideAnimation);
    }
    
    public void hide() {
        if (getVisibility() != View.INVISIBLE) {
            // Hiding the whole frame reuses the same fade-out, and its end handler makes this
            // frame INVISIBLE.
            mHideListener.setView(this);
            startAnimation(mHideAnimation);
        }
    }
    
    public void show() {
        // A fade-out still running is replaced by the fade-in, so its end cannot hide the view.
        if (getVisibility() != View.VISIBLE || getAnimation() == mHideAnimation) {
            setVisibility(View.VISIBLE);
            startAnimation(mShowAnimation);
        }
    }
    
    class HideAnimationListener implements Animation.AnimationListener {
        private View mView;
        
        public void onAnimationStart(Animation animation) {
            
        }
        
        public void onAnimationEnd(Animation animation) {
            mView.setVisibility(View.INVISIBLE);
            // Cleared after use, so setView has to be called again before the next fade-out.
            mView = null;
        }
        
        public void onAnimationRepeat(Animation animation) {
            
        }
        
        public View getView() {
            return mView;
        }
        
        public void setView(View view) {
            mView = view;
        }
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        Log.d(TAG, "onCreateDrawableState");
        //add one more state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        CustomStatesHelper.applyCustomStates(mMember, drawableState);
        return drawableState;
    }
}
