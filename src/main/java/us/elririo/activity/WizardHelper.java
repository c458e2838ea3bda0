/*
 * Shared helper for wizard screens. setStepTitle fills the step header of a given activity.
 * addSwipeListener loads a gesture library and registers this object on that activity's gesture
 * overlay, after which recognised left and right gestures go to the SwipeListener given in that
 * call.
 */
package us.elririo.activity;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import us.elririo.R;

public class WizardHelper implements GestureOverlayView.OnGesturePerformedListener {
	
	public interface SwipeListener {
		public void onLeft();
		public void onRight();
	}
	private static final String TAG = "AlertUsWizardHelper";

	/**
	 * Passed as previousTitle or nextTitle to mean there is no such step, which hides that part of
	 * the header.
	 */
	public static final int NO_STEP = 0;
	
	private GestureLibrary mLibrary;
	
	private SwipeListener swipeListener;

	public WizardHelper() {
		super();
	}

	/*
	 *  UI manipulation
	 */
	public void setStepTitle(int titleResource, int step, int previousTitle, int nextTitle, Activity activity) {
		// Each header view is optional; any view missing from the layout is skipped.
		TextView txt = (TextView) activity.findViewById(R.id.txtStepName);
		if (txt != null) txt.setText(titleResource);
		TextView txtCaption = (TextView) activity.findViewById(R.id.txtStepNumber);
		if (txtCaption != null) txtCaption.setText(String.valueOf(step));
		txt = (TextView) activity.findViewById(R.id.txtPreviousStepName);
		if (txt != null) {
			if (previousTitle != NO_STEP) {
				txt.setText(previousTitle);
			} else {
				// INVISIBLE keeps the view's space, so the rest of the header does not shift.
				txt.setVisibility(View.INVISIBLE);
			}
		}
		txtCaption = (TextView) activity.findViewById(R.id.txtNextStepNumber);
		if (txtCaption != null) {
			if (nextTitle != NO_STEP) {
				// The next step number is derived rather than passed in: step 2 shows 3.
				txtCaption.setText(String.valueOf(step + 1));
			} else {
				txtCaption.setVisibility(View.INVISIBLE);
			}
		}
		txt = (TextView) activity.findViewById(R.id.txtNextStepName);
		if (txt != null) {
			if (nextTitle != NO_STEP) {
				txt.setText(nextTitle);
			} else {
				txt.setVisibility(View.INVISIBLE);
			}
		}		
	}

	public void addSwipeListener(Activity activity, SwipeListener swipeListener) {
		this.swipeListener = swipeListener;
		mLibrary = GestureLibraries.fromRawResource(activity, R.raw.gestures);
		// If the library fails to load, the calling activity is finished.
		if (!mLibrary.load()) {
			activity.finish();
		}
		// The layout must contain a GestureOverlayView with the id gestures.
		GestureOverlayView gestures = (GestureOverlayView) activity.findViewById(R.id.gestures);
		gestures.addOnGesturePerformedListener(this);		
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		// Only the best prediction counts, and only when its score is above 1.0. Names other than
		// left or right, compared without case, are ignored.
		if (predictions.size() > 0 && predictions.get(0).score > 1.0) {
			String action = predictions.get(0).name;
			if ("left".equalsIgnoreCase(action)) {
				swipeListener.onLeft();
			} else if ("right".equalsIgnoreCase(action)) {
				swipeListener.onRight();
			}
		}
	}
		

}
