/*
 * Edits one family member's name, phone number with country prefix, email and avatar, then saves
 * the member locally during signup or through the server otherwise. onCreate starts LoadCountries,
 * whose result reaches onCountriesLoaded to fill the prefix spinner. onMemberUpdated fills the
 * fields from the inherited mMember, and because either may run first, both pick the spinner entry
 * by prefix. The avatar path runs takePhoto, onChoosePhotoSource (request 5), onActivityResult,
 * cropImage (request 6) and processImage, all sharing mImageUri as the image target. store
 * validates the fields, copies them into the member and runs MemberController when not in signup.
 */
package us.elririo.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.cropimage.CropImage;
import com.wildfuse.wilda.network.RequestException;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.activity.contact.Country;
import us.elririo.activity.contact.IOnCountriesLoaded;
import us.elririo.dialog.PhotoChooseDialog;
import us.elririo.model.MemberModel;
import us.elririo.model.Picture;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.IOnResultListener;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;

public class MemberDetailFragment extends AbsMemberFragment implements IOnCountriesLoaded {
    /**
     * Square output size, in pixels, requested from the crop screen together with REQUIRED_HEIGHT.
     */
    private static final int REQUIRED_WIDTH = 512;
    private static final int REQUIRED_HEIGHT = 512;
    private static final String TAG = "AlertUsNewMemberFragment";
    private static final String SCREEN_LABEL = "Contact editor";
    private EditText edtName;
    private EditText edtPhoneNumber;
    private EditText edtEmail;
    private AUPictureView picAvatar;
    private IOnResultListener<MemberModel> mListener;
    /**
     * Written into the member on each store call; onMemberUpdated resets it to the loaded member's
     * own type.
     */
    private MemberModel.MemberType mMemberType;
    /**
     * Copied into the member on store; when set to true, setCurrentUser also fills the phone field
     * from the SIM.
     */
    private boolean mCurrentUser;
    private Spinner spnCountries;
    /**
     * ISO country code of the SIM, upper-cased by LoadCountries; used to pick a spinner entry only
     * when no member prefix is known.
     */
    private String mCountryCode;
    /**
     * Phone prefix taken from the loaded member; it takes precedence over mCountryCode when
     * choosing the spinner entry.
     */
    private String mCountryPrefix;
    /**
     * Country list in spinner order; null until loaded, which onMemberUpdated checks before
     * selecting an entry.
     */
    private Country[] countries;
    /**
     * Cropped photo file held when no member existed at crop time; store attaches it to the member
     * and then clears it.
     */
    private File mStoreImage;
    private static final String BUNDLE_IMAGE_URI = "co.closetraid.BUNDLE_IMAGE_URI";
    /**
     * MediaStore entry that the camera and the crop screen write into; kept across fragment
     * recreation through BUNDLE_IMAGE_URI.
     */
    private Uri mImageUri;
    /**
     * Image picked from the gallery, passed to the crop as its input; null means the crop reads
     * mImageUri instead.
     */
    private Uri mSourceImageUri;
    private boolean isPhoto = true;

    @Override
    public void onStart() {
        super.onStart();
        AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
    }

    public static MemberDetailFragment getInstance() {
        return new MemberDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be a BaseActivity; the loaded countries arrive
        // later in onCountriesLoaded.
        new AsyncManager<>(new LoadCountries((BaseActivity) getActivity())).execute();
        AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
    }

    private void logURI(String place) {
        if (mImageUri != null) {
            Log.wtf("URI", mImageUri.toString() + "  place  " + place);
        } else {
            Log.wtf("URI", "NULL!!!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.member_detail, null);

        edtName = (EditText) v.findViewById(R.id.edtName);
        spnCountries = (Spinner) v.findViewById(R.id.spnCountry);
        edtPhoneNumber = (EditText) v.findViewById(R.id.edtPhoneNumber);
        edtEmail = (EditText) v.findViewById(R.id.edtEmail);
        picAvatar = (AUPictureView) v.findViewById(R.id.picAvatar);
        picAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        picAvatar.showNoImage();

        // Restores the image target, so a camera or crop result arriving after recreation still
        // points at the same MediaStore entry.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable(BUNDLE_IMAGE_URI);
        }

        logURI("on START");
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_IMAGE_URI, mImageUri);
    }

    private void takePhoto() {
        PhotoChooseDialog.getInstance().show(getActivity().getSupportFragmentManager(), "PhotoChooseDialog");
    }

    public void onChoosePhotoSource(PhotoChooseDialog.Selected selected) {
        Intent intent = null;
        ContentValues values = new ContentValues();

        // Inserting empty values creates a new image row whose Uri becomes the output target; it
        // is created only once, so repeated choices reuse the same row.
        if (mImageUri == null) {
            mImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        // Cleared so that a gallery pick from an earlier attempt is not cropped again after a
        // camera shot.
        mSourceImageUri = null;

        switch (selected) {
            case CAMERA:
                isPhoto = true;
                logURI("choose camera");
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                break;
            case GALLERY:
                isPhoto = false;
                logURI("choose gallery");
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                break;
        }

        if (intent != null) {
            // Both intents carry the output Uri, so the camera writes its photo straight into
            // mImageUri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // Request code 5 is handled in onActivityResult, which moves on to cropping.
            startActivityForResult(intent, 5);
        }

    }

    public void setMemberType(MemberModel.MemberType type) {
        mMemberType = type;
    }

    /**
     * Returns true once the member was saved locally or the server save was started, and false
     * after a toast when the name or phone is empty. The current-user flag and the type are
     * written before validation, so they stay on the member even when false is returned.
     */
    public boolean store(BaseActivity activity, IOnResultListener<MemberModel> listener) {
        boolean stored = false;
        mListener = listener;

        // A missing member is created for the app's family; otherwise the existing mMember is
        // edited in place.
        if (mMember == null) {
            mMember = new MemberModel(activity.getAlertUs().getFamily());
        }

        mMember.setIsCurrentUser(mCurrentUser);
        mMember.setType(mMemberType);

        if (edtName.getText().toString().length() == 0) {
            showToast(getResources().getString(R.string.missing_your_name));
        } else {
            mMember.setName(edtName.getText().toString());

            Country c = (Country) spnCountries.getSelectedItem();

            // Until the country list is loaded into the spinner nothing is selected, and the
            // member keeps the prefix it has.
            if (c != null) {
                mMember.setPhonePrefix(c.getPrefix());
            }

            // The name and prefix are already written at this point, so a missing phone leaves
            // them changed on the member.
            if (edtPhoneNumber.getText().toString().length() == 0) {
                showToast(getResources().getString(R.string.missing_phone_number));
            } else {
                mMember.setPhoneNumber(edtPhoneNumber.getText().toString());

                mMember.setEmail(edtEmail.getText().toString());

                if (mStoreImage != null) {
                    mMember.getPicture().setOfflineData(mImageUri, mStoreImage);
                    mStoreImage = null;
                }

                // During signup a new member gets its list position as id: with 3 members already
                // listed it becomes "3", and with no list yet it becomes "0". It is then added to
                // the local family.
                if (mMember.getId() == null && Preferences.readBoolean(getActivity(), Preferences.ISSIGNUPSTARTED)) {
                    // new member id is the size of the family members list
                    if (AlertUs.getInstance().getFamily().getMembers() != null) {
                        mMember.setId(Integer.valueOf(AlertUs.getInstance().getFamily().getMembers().size()).toString());
                    } else {
                        mMember.setId("0");
                    }

                    AlertUs.getInstance().getFamily().addMember(mMember);
                }

                // Signup keeps everything local and hands the member to the listener at once.
                // Otherwise MemberController creates the member when its id is null or updates it,
                // and calls the listener when the request completes.
                if (Preferences.readBoolean(getActivity(), Preferences.ISSIGNUPSTARTED)) {
                    if (mListener != null) {
                        mListener.onDownloaded(mMember);
                    }

                    stored = true;
                } else {
                    new AsyncManager<>(new MemberController(activity, mListener, false)).execute(mMember);
                    stored = true;
                }
            }
        }

        return stored;
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * During signup removes the member from the local family; otherwise MemberController removes it
     * on the server too. Either way the activity then closes with RESULT_OK.
     */
    public void delete(BaseActivity activity) {
        if (!Preferences.readBoolean(getActivity(), Preferences.ISSIGNUPSTARTED)) {
            new AsyncManager<>(new MemberController(activity, true)).execute(mMember);
            return;
        }
        AlertUs.getInstance().getFamily().removeMember(mMember);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Must be called after onCreateView, since it writes to edtPhoneNumber; the SIM line number
     * replaces any text already in the field.
     */
    public void setCurrentUser(boolean currentUser) {
        mCurrentUser = currentUser;

        if (mCurrentUser) {
            TelephonyManager mTelephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            String yourNumber = mTelephonyMgr.getLine1Number();

            edtPhoneNumber.setText(yourNumber);
        }
    }

    public boolean isCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Loads the country list and also records the SIM country code before returning, so
     * onCountriesLoaded can use that code for the default selection.
     */
    public class LoadCountries extends BaseForegroundController<Void, Country[]> {
        public LoadCountries(BaseActivity activity) {
            super(activity);
        }

        @Override
        public Country[] doInBackground(Void... args) throws RequestException {
            Log.v(TAG, "Loading list of countries...");
            Country.prepareCountries(mContext);

            try {
                TelephonyManager tm = (TelephonyManager) MemberDetailFragment.this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                mCountryCode = tm.getSimCountryIso().toUpperCase();
            } catch (Exception e) {
                // A failure while reading the SIM is reported to Crashlytics and leaves
                // mCountryCode unchanged, so the selection falls back to the prefix or the first
                // entry.
                Crashlytics.logException(e);
            }
            return Country.getCountries(MemberDetailFragment.this.getActivity());
        }

        @Override
        public void onBackgroundJobComplete(Country[] result) {
            MemberDetailFragment.this.onCountriesLoaded(result);
        }
    }

    /**
     * Stores the list and selects an entry: by mCountryPrefix when a member prefix is known,
     * otherwise by the SIM code, otherwise the first entry. The matching prefix is then stripped
     * from the phone field.
     */
    @Override
    public void onCountriesLoaded(Country[] countries) {
        this.countries = countries;
        int selected = 0;
        int i = 0;

        Log.d(TAG, "onCountriesLoaded");

        // cp is the prefix to strip from the phone field; on a SIM-code match it becomes that
        // country's prefix.
        String cp = mCountryPrefix;

        if (mCountryPrefix != null || mCountryCode != null) {
            for (Country ct : countries) {
                if (mCountryPrefix != null) {
                    if (ct.getPrefix().equalsIgnoreCase(mCountryPrefix)) {
                        selected = i;
                        break;
                    }
                } else if (ct.getCode().equalsIgnoreCase(mCountryCode)) {
                    selected = i;
                    cp = ct.getPrefix();
                    break;
                }

                // i counts the entries passed before a match, so it equals the matched index when
                // the loop breaks.
                i += 1;
            }
        }

        String phoneNum = edtPhoneNumber.getText().toString();

        // Removes the plus sign and the prefix: with cp "44", the text "+44123456" becomes
        // "123456".
        if (cp != null && phoneNum != null && phoneNum.startsWith("+" + cp)) {
            phoneNum = phoneNum.substring(cp.length() + 1);
            edtPhoneNumber.setText(phoneNum);
        }

        try {
            // The closed spinner shows only "+prefix", while the dropdown rows keep the adapter's
            // default text for each Country.
            ArrayAdapter<Country> aa = new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_spinner_item, countries) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView tv = (TextView) super.getView(position, convertView, parent);

                    tv.setText("+" + MemberDetailFragment.this.countries[position].getPrefix());

                    return tv;
                }

            };
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCountries.setAdapter(aa);
            // Index 0 is selected when nothing matched.
            spnCountries.setSelection(selected);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 5 is the camera or gallery result and code 6 is the crop result. When data is null
        // or has neither a data Uri nor an action, mSourceImageUri stays null and the crop reads
        // the camera output at mImageUri.
        switch (requestCode) {
            case 5:
                logURI("on activity result request");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // An intent with no data Uri but with an action string has that string
                        // parsed as the source Uri.
                        if (data.getData() == null && data.getAction() != null) {
                            mSourceImageUri = Uri.parse(data.getAction());
                        } else {
                            mSourceImageUri = data.getData();
                        }
                    }

                    cropImage();
                }
                break;
            case 6:
                logURI("on activity result crop");
                if (resultCode == Activity.RESULT_OK) {
                    // The crop wrote its output into mImageUri, which processImage resolves to a
                    // file.
                    processImage(true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Saves the whole family as JSON under SIGNUPFAMILY, then fills the fields from mMember. When
     * the countries are already loaded, the spinner is reselected here; otherwise mCountryPrefix
     * lets onCountriesLoaded select the entry later.
     */
    @Override
    public void onMemberUpdated() {
        if (mMember != null) {
            try {
                Preferences.write(getActivity(), Preferences.SIGNUPFAMILY, AlertUs.getInstance().getFamily().getJSONofFamily());
            } catch (JSONException e) {
                Log.w(TAG, e);
            }

            edtName.setText(mMember.getName());
            edtPhoneNumber.setText(mMember.getPhoneNumber());
            edtEmail.setText(mMember.getEmail());

            if (mMember.getPicture() != null) {
                picAvatar.showPicture(mMember.getPicture());
            }

            setMemberType(mMember.getType());

            String pprefix = mMember.getPhonePrefix();

            // An empty or missing prefix leaves both the spinner and the phone text as they are.
            if (pprefix != null && !"".equals(pprefix)) {
                mCountryPrefix = pprefix;

                if (countries != null) {
                    int selected = 0;
                    int i = 0;

                    for (Country ct : countries) {
                        if (ct.getPrefix().equalsIgnoreCase(mCountryPrefix)) {
                            selected = i;
                            break;
                        }
                        i += 1;
                    }

                    spnCountries.setSelection(selected);
                }

                String phoneNum = edtPhoneNumber.getText().toString();

                // Same stripping as in onCountriesLoaded, for a number that was saved with its
                // "+prefix".
                if (phoneNum != null && phoneNum.startsWith("+" + mCountryPrefix)) {
                    phoneNum = phoneNum.substring(mCountryPrefix.length() + 1);
                    edtPhoneNumber.setText(phoneNum);
                }
            }
        }
    }

    /**
     * Reads the EXIF rotation of the source file (the gallery pick, or else the camera output) and
     * asks CropImage for a 1:1 crop scaled to 512 by 512 and written back to mImageUri. The
     * rotation and input extras are added only when they apply.
     */
    private void cropImage() {
        int rotation = 0;
        File f = null;

        if (mSourceImageUri != null) {
            f = convertImageUriToFile(mSourceImageUri);
        } else {
            f = convertImageUriToFile(mImageUri);
        }

        if (f != null) {
            rotation = getRotation(f);
        }

        // The intent names CropImage directly, so the action string does not decide which activity
        // opens.
        Intent intent = new Intent("com.localhero.LocalHero.action.CROP", mImageUri, getActivity(), CropImage.class);

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", REQUIRED_WIDTH);
        intent.putExtra("outputY", REQUIRED_HEIGHT);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        if (mSourceImageUri != null) {
            intent.putExtra("input", mSourceImageUri);
        }

        if (rotation != 0) {
            intent.putExtra("rotation", rotation);
        }

        // Request code 6 leads to processImage in onActivityResult.
        startActivityForResult(intent, 6);
    }

    /**
     * With a member present, sets the member's picture offline data and, outside signup, starts
     * the upload service. With no member yet, keeps the file in mStoreImage for store and previews
     * it. Nothing happens when the Uri resolves to no file.
     */
    private void processImage(boolean isGallery) {
        File f = convertImageUriToFile(mImageUri);

        if (f != null) {
            if (mMember != null) {
                // A member without a Picture gets an empty one first, so setOfflineData has a
                // target.
                if (mMember.getPicture() == null) {
                    Picture pic = new Picture();
                    mMember.setPicture(pic);
                }

                mMember.getPicture().setOfflineData(mImageUri, f);

                if (!Preferences.readBoolean(getActivity(), Preferences.ISSIGNUPSTARTED)) {
                    getActivity().startService(Intentor.getUploadPicture(getActivity(), mMember));
                }
            } else {
                mStoreImage = f;
                picAvatar.showBitmap(mImageUri);
            }
        }
    }

    /**
     * Resolves a content Uri to a file path through the DATA column. Returns null when the query
     * yields no row or the provider has no DATA column. Orientation is read only for logging,
     * where the provider has it.
     */
    private File convertImageUriToFile(Uri imageUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION};
            cursor = getActivity().managedQuery(imageUri, proj, // Which columns to return
                    null, // WHERE clause; which rows to return (all rows)
                    null, // WHERE clause selection arguments (none)
                    null); // Order-by clause (default)
            int file_ColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int orientation_ColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

            if (file_ColumnIndex >= 0 && cursor.moveToFirst()) {
                if (orientation_ColumnIndex >= 0) {
                    int orientation = cursor.getInt(orientation_ColumnIndex);
                    Log.d(TAG, "orientation: " + orientation);
                }

                return new File(cursor.getString(file_ColumnIndex));
            }
            return null;
        } finally {
            // stopManagingCursor comes before close so the activity does not keep managing a
            // cursor that is already closed.
            if (cursor != null && !cursor.isClosed()) {
                getActivity().stopManagingCursor(cursor);
                cursor.close();
            }
        }
    }

    /**
     * Returns 0 when the file's EXIF data cannot be read or has no orientation tag.
     */
    private int getRotation(File f) {
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            rotation = exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            Log.d(TAG, "exif orientation:" + rotation);
        } catch (IOException e) {
            Log.w(TAG, e);
        }

        return rotation;
    }

    /**
     * Only the three plain rotations map to degrees; normal, mirrored and unknown values all give
     * 0.
     */
    private static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public void setDefaultEmail(String email) {
        // Fills the email only when the field is empty, so text the user typed is kept.
        if (edtEmail.getText().length() == 0) {
            edtEmail.setText(email);
        }
    }

    /**
     * Runs one save or delete of the member passed to execute: deleteMember when mRemove is set,
     * otherwise createMember for a member without an id, or updateMember for one with an id.
     */
    public static class MemberController extends BaseForegroundController<MemberModel, MemberModel> {
        private IOnResultListener<MemberModel> mListener;
        private boolean mRemove;

        public MemberController(BaseActivity activity, IOnResultListener<MemberModel> listener, boolean remove) {
            super(activity);

            mListener = listener;
            mRemove = remove;
        }

        /**
         * Used by delete, which passes no listener because the activity closes on completion.
         */
        public MemberController(BaseActivity activity, boolean remove) {
            this(activity, null, remove);
        }

        @Override
        public String getMessage() {
            // Picks the removing or saving text according to the mode.
            return mContext.getString(mRemove ? R.string.dialog_removing_user : R.string.dialog_saving);
        }

        @Override
        public MemberModel doInBackground(MemberModel... args) throws RequestException {
            MemberModel model = args[0];

            return (mRemove ? API.deleteMember(model) : model.getId() == null ? API.createMember((AlertUs) mContext.getApplication(), model) : API.updateMember((AlertUs) mContext.getApplication(), model));
        }

        /**
         * A removal closes the activity with RESULT_OK; in both modes the listener, if one was
         * given, receives the result.
         */
        @Override
        public void onBackgroundJobComplete(MemberModel result) {
            if (mRemove) {
                mContext.setResult(Activity.RESULT_OK);
                mContext.finish();
            }

            if (mListener != null) {
                mListener.onDownloaded(result);
            }
        }
    }
}
