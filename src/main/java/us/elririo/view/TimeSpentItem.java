/*
 * Shows a member's name, avatar and how much of the family's total time that member has used, as
 * formatted text and as a percentage bar. The total is read from the app's current family on each
 * setModel call.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.system.Utils;

public class TimeSpentItem extends RelativeLayout {

    private static final String TAG = "AlertUsTimeSpentItem";

    private TextView txtName;
    private TextView txtTimeSpent;
    private ProgressBar prbTimeSpent;
    private AUPictureView imgAvatar;

    public TimeSpentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.time_spent_item, this);

        txtName = (TextView) findViewById(R.id.txtName);
        txtTimeSpent = (TextView) findViewById(R.id.txtTimeSpent);
        prbTimeSpent = (ProgressBar) findViewById(R.id.prbTimeSpent);
        imgAvatar = (AUPictureView) findViewById(R.id.imgAvatar);
    }

    public void setModel(MemberModel member) {
        txtName.setText(member.getName());

        FamilyModel f = AlertUs.getInstance().getFamily();

        // Use is capped at the family total, so the bar never passes 100.
        long spentTime = Math.min(member.getTrialUsed(), f.getTotalTime());
        txtTimeSpent.setText(Utils.getTimeDelta(spentTime * 1000));
        // Dividing as double keeps fractions: 1800 of 3600 gives 50, where long division would
        // give 0. A total of 0 yields NaN, which the int cast turns into 0.
        prbTimeSpent.setProgress((int) (spentTime / (double)f.getTotalTime() * 100));

        imgAvatar.showPicture(member.getPicture());
    }
}
