package us.elririo.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.util.Map;

import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.system.API;
import us.elririo.system.BaseBackgroundController;

/**
 * One row of the notification settings tree. A node with children shows its name and the names
 * of its visible children that are on (a child with children is on when one of its visible
 * children is); opening the next level is left to the host's click listener. A leaf shows its
 * name with a check box: switching it saves the member's notification settings on the server.
 */
public class TreePreferenceView extends LinearLayout {

    private static final String TAG = "AlertUsTreePreferenceView";

    private TreePreference<?> mPreference;
    private TextView txtName, txtSummary;
    private CheckBox chkOn;

    public TreePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.tree_preference_view, this);
        txtName = (TextView) findViewById(R.id.txtPreferenceName);
        txtSummary = (TextView) findViewById(R.id.txtPreferenceSummary);
        chkOn = (CheckBox) findViewById(R.id.chkPreferenceOn);
        chkOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // refresh() sets the box to the stored state, which is no change.
                if (mPreference != null && isChecked != mPreference.isON()) {
                    mPreference.setON(isChecked);
                    save();
                }
            }
        });
    }

    public void setup(TreePreference<?> preference) {
        mPreference = preference;
        if (isLeaf(preference)) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chkOn.toggle();
                }
            });
        }
        refresh();
    }

    public TreePreference<?> getPreference() {
        return mPreference;
    }

    /**
     * Shows the preference's current state again.
     */
    public void refresh() {
        if (mPreference == null) {
            return;
        }
        txtName.setText(mPreference.getName());
        if (isLeaf(mPreference)) {
            txtSummary.setVisibility(View.GONE);
            chkOn.setVisibility(View.VISIBLE);
            chkOn.setChecked(mPreference.isON());
        } else {
            chkOn.setVisibility(View.GONE);
            txtSummary.setVisibility(View.VISIBLE);
            StringBuilder summary = new StringBuilder();
            for (Map.Entry<?, TreePreference<?>> child : mPreference.getPreferences()) {
                if (child.getValue().isVisible() && isOn(child.getValue())) {
                    if (summary.length() > 0) {
                        summary.append(", ");
                    }
                    summary.append(child.getValue().getName());
                }
            }
            if (summary.length() > 0) {
                txtSummary.setText(summary);
            } else {
                txtSummary.setText(R.string.tree_preference_off);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (txtName == null) {
            return;
        }
        txtName.setEnabled(enabled);
        txtSummary.setEnabled(enabled);
        chkOn.setEnabled(enabled);
    }

    private static boolean isLeaf(TreePreference<?> preference) {
        return preference.getPreferences().size() == 0;
    }

    private static boolean isOn(TreePreference<?> preference) {
        if (isLeaf(preference)) {
            return preference.isON();
        }
        for (Map.Entry<?, TreePreference<?>> child : preference.getPreferences()) {
            if (child.getValue().isVisible() && isOn(child.getValue())) {
                return true;
            }
        }
        return false;
    }

    private void save() {
        new AsyncManager<>(new SettingsSaver((BaseActivity) getContext())).execute();
    }

    /**
     * Sends the member's notification flags.
     */
    private static class SettingsSaver extends BaseBackgroundController<Void, Void> {

        SettingsSaver(BaseActivity activity) {
            super(activity);
        }

        @Override
        public Void doInBackground(Void... args) throws RequestException {
            API.saveNotificationSettings();
            return null;
        }

        @Override
        public void onBackgroundJobComplete(Void result) {
        }
    }
}
