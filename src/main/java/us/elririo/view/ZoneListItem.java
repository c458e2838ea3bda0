/*
 * List-row version of the zone tile, using zone_list_item. setModel sets the name and requests a
 * layout, and onLayout redraws the map preview centered on the zone after every layout pass.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import us.elririo.R;
import us.elririo.model.ZoneModel;

public class ZoneListItem extends RelativeLayout implements IModelViewItem<ZoneModel> {

    private static final String TAG = "AlertUsMemberGridItem";

    private TextView txtName;
    private AUPictureView imgPreview;

    private ZoneModel mZone;

    public ZoneListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.zone_list_item, this);

        imgPreview = (AUPictureView) findViewById(R.id.imgZonePreview);
        txtName = (TextView) findViewById(R.id.txtZoneName);

        imgPreview.getInsetPictureView().setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void setModel(ZoneModel zone) {
        mZone = zone;

        txtName.setText(zone.getName());

        // Requesting a layout makes onLayout draw the new zone's map even if the row's size is
        // unchanged.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // No map is drawn until a zone has been set.
        if (mZone != null) {
            imgPreview.showMap(mZone.getCenter());
        }
    }
}
