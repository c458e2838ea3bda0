/*
 * Holds one country's prefix, name, code and medical value and loads the country list from JSON.
 * prepareCountries refreshes countries.json in the app's private files directory from
 * API.getPhoneCoutryCode when it is missing or older than seven days. getCountries reads that
 * file, falling back to the bundled raw resource when it does not exist. Country is Parcelable, so
 * the read and write orders of its four strings must match.
 */
package us.elririo.activity.contact;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.wildfuse.wilda.network.RequestException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.system.API;

public class Country implements Parcelable {
	public static final String FILE_NAME = "countries.json";
	private final static String TAG = "AlertUsCountries";
	
	private String mPrefix = null;
	private String mName = null;
	private String mCode = null;
	private String mMedical = null;
	
	public Country() {
		super();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the strings in the same order writeToParcel writes them: prefix, name, code, medical.
	 */
	private Country(Parcel in) {
		mPrefix = in.readString();
		mName = in.readString();
		mCode = in.readString();
		mMedical = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPrefix);
		dest.writeString(mName);
		dest.writeString(mCode);
		dest.writeString(mMedical);
	}

	public String getPrefix() {
		return mPrefix;
	}

	public String getName() {
		return mName;
	}

	public String getCode() {
		return mCode;
	}

	public String getMedical() {
		return mMedical;
	}
	
	public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		public Country[] newArray(int size) {
			return new Country[size];
		}
	};
	
	public static Country[] getCountries(Context ctx) {
		try {
			File dir = ctx.getFilesDir();
			File fCountries = new File(dir, FILE_NAME);
			InputStream is;
			if (fCountries.exists()) {
				is = ctx.openFileInput(FILE_NAME);
			} else {
				is = ctx.getResources().openRawResource(R.raw.countries);
			}
			// Reads the whole stream in 1024-byte chunks, reallocating data each time so it grows
			// to the exact length read; a read of 0 or -1 ends the loop.
			byte[] data = new byte[0];
			byte[] buffer = new byte[1024];
			try {
				for (;;) {
					int read = is.read(buffer);
					if (read <= 0) break;
					byte[] newData = new byte[data.length + read];
					System.arraycopy(data, 0, newData, 0, data.length);
					System.arraycopy(buffer, 0, newData, data.length, read);
					data = newData; 
				}
			} finally {
				is.close();
			}
			// Decoded with the platform default charset.
			String str = new String(data);
			
			JSONArray js = new JSONArray(str);
			int len = js.length();
			Country[] countrys = new Country[len];
			for (int i = 0; i != len; ++i)
			{
				JSONObject jso = js.getJSONObject(i);
				Country ct = new Country();
				// Each object must have prefix, english, code and medical; a missing key throws
				// JSONException, and the whole method then returns null.
				ct.mPrefix = jso.getString("prefix");
				ct.mName = jso.getString("english");
				ct.mCode = jso.getString("code");
				ct.mMedical = jso.getString("medical");
				countrys[i] = ct;
			}
			return countrys;
		} catch (FileNotFoundException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		} catch (JSONException e) {
			Log.w(TAG, e);
		}
		return null;
	}

	public String toString() {
		// Gives, e.g., "France: +33" for name France and prefix 33.
		return String.format("%s: +%s", mName, mPrefix);
	}
	
	public static void prepareCountries(Context mContext) {
		File dir = mContext.getFilesDir();  
		File fCountries = new File(dir, FILE_NAME);
		// 7 * 24 * 3600 * 1000 = 604,800,000 ms, which is seven days; the long literals keep the
		// sum with lastModified in long arithmetic.
		if (!fCountries.exists() || fCountries.lastModified() + 7l * 24l * 3600l * 1000l < System.currentTimeMillis())
		{
			try {
				String str = API.getPhoneCoutryCode(AlertUs.getInstance()).toString();
				// MODE_PRIVATE replaces the whole file. A failed request is only logged
				// and the old file stays in place. Write failures are rethrown as
				// RuntimeException.
				FileOutputStream fos = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
				try {
					fos.write(str.getBytes());
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, e);
				throw new RuntimeException(e);
			} catch (IOException e) {
				Log.w(TAG, e);
				throw new RuntimeException(e);
			} catch (RequestException e) {
				Log.w(TAG, e);
			}
		}
	}
}
