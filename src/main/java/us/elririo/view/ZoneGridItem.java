/*
 * Shows a zone as a grid tile with its name and a map preview centered on the zone. setModel
 * stores the zone and requests a layout. The preview is drawn in onLayout, after the view has been
 * measured, and is drawn again on each later layout.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import us.elririo.R;
import us.elririo.model.ZoneModel;

public class ZoneGridItem extends RelativeLayout implements IModelViewItem<ZoneModel> {

    private static final String TAG = "AlertUsMemberGridItem";

    private TextView txtName;
    private TextView txtAddress;
    private AUPictureView imgPreview;

    private ZoneModel mZone;

    public ZoneGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.picture_grid_item, this);

        imgPreview = (AUPictureView) findViewById(R.id.image);
        txtName = (TextView) findViewById(R.id.txtTitle);
        txtAddress = (TextView) findViewById(R.id.txtNote);

        imgPreview.getInsetPictureView().setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void setModel(ZoneModel zone) {
        mZone = zone;

        txtName.setText(zone.getName());

        // Forces a layout pass, so onLayout draws the preview for the new zone even when the
        // tile's size has not changed.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Log.d(TAG, String.format("onLayout(%b, left=%d, top=%d, right=%d, bottom=%d", changed, left, top, right, bottom));

        // Layouts that run before the first setModel have no zone and skip the map.
        if (mZone != null) {
            imgPreview.showMap(mZone.getCenter());
        }
    }
}
