/*
 * Callback receiving an activity result's request code, result code and data Intent.
 */
package us.elririo.activity.contact;

import android.content.Intent;

public interface IOnActivityResultListener {
	void onActivityResult(final int requestCode, final int resultCode, final Intent data);
}
