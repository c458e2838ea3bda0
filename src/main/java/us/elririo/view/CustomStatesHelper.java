/*
 * Adds the custom inAlert drawable state to a state array when the given member is in alert, and
 * adds nothing for a null member. The class extends View only to reach the protected static
 * mergeDrawableStates.
 */
package us.elririo.view;

import android.content.Context;
import android.view.View;

import us.elririo.R;
import us.elririo.model.MemberModel;

public abstract class CustomStatesHelper extends View {
    private static final String TAG = "AlertUsCustomStatesHelper";

 // add the "stateful" property
    private static final int[] STATE_ALERT = { R.attr.inAlert };

    public CustomStatesHelper(Context context) {
        super(context);
    }
    
    public static void applyCustomStates(MemberModel member, final int[] drawableState) {
        if (member != null && member.isInAlert())
            mergeDrawableStates(drawableState, STATE_ALERT);
    }
}
