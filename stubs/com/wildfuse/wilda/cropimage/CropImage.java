// Stands in for the wilda library's CropImage activity: crops the centred part of an image and writes it as a JPEG, without a crop UI.
package com.wildfuse.wilda.cropimage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started with the image Uri as data (or the extra "input"), the extras "aspectX"/"aspectY",
 * "outputX"/"outputY", "rotation" (degrees) and MediaStore.EXTRA_OUTPUT. Finishes with RESULT_OK
 * once the output is written, RESULT_CANCELED otherwise.
 */
public class CropImage extends Activity {

    private static final String TAG = "WildaCropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra("input");
        if (input == null) {
            input = intent.getData();
        }
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int result = RESULT_CANCELED;
        try {
            if (input != null && output != null) {
                crop(input, output, intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1),
                        intent.getIntExtra("outputX", 0), intent.getIntExtra("outputY", 0),
                        intent.getIntExtra("rotation", 0));
                result = RESULT_OK;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        setResult(result);
        finish();
    }

    private void crop(Uri input, Uri output, int aspectX, int aspectY, int outX, int outY, int rotation)
            throws IOException {
        ContentResolver cr = getContentResolver();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        decode(cr, input, o);
        // Decode at the smallest power-of-two scale that still covers the requested output
        int need = Math.max(outX, outY);
        o.inSampleSize = 1;
        while (need > 0 && Math.min(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= need) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        Bitmap source = decode(cr, input, o);
        if (source == null) {
            throw new IOException("Cannot decode " + input);
        }
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        }

        // The largest centred area with the requested aspect
        int w = source.getWidth();
        int h = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if (w * aspectY > h * aspectX) {
                w = h * aspectX / aspectY;
            } else {
                h = w * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        if (outX > 0 && outY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outX, outY, true);
        }

        OutputStream out = cr.openOutputStream(output);
        if (out == null) {
            throw new IOException("Cannot write " + output);
        }
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    private static Bitmap decode(ContentResolver cr, Uri uri, BitmapFactory.Options o) throws IOException {
        InputStream in = cr.openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            in.close();
        }
    }
}
