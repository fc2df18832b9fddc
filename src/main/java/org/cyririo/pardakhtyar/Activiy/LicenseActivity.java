/*
 * Takes a license code, checks that the settings file for that code exists on the file server,
 * then downloads settings and pictures before moving on to the login screen. A submit stores the
 * code in preferences and builds the static Ini_URL from it. After the network and empty-code
 * checks it calls CheckURL off the main thread. On success it shows an indefinite snackbar and
 * starts both downloads at once. Each download's listener sets its own flag and calls
 * checkIfAllDownloadsFinished, which moves on only when both flags are set.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.Map;

import org.cyririo.pardakhtyar.CustomView.CustomInput2;
import org.cyririo.pardakhtyar.IniDownloader;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.PicDownloader;
import org.cyririo.pardakhtyar.R;

public class LicenseActivity extends AppCompatActivity {
	private RelativeLayout MainLayout;
	private CustomInput2 CILicenseCode;
	private ImageView ImgCharityLogo;
	private ProgressBar PrgLoading;
	private Button BtnSubmit;
	private long timeMillis;
	/**
	 * Static, so it outlives this instance; it is built only while empty, which keeps a previously
	 * built URL until something clears it.
	 */
	public static String Ini_URL = "";
	/**
	 * Static so checkIfAllDownloadsFinished can dismiss the snackbar that the submit handler
	 * showed.
	 */
	private static Snackbar snackbar;
	public static String LicenseCode;
	/**
	 * Mirrors the last availability result reported to CheckURL.
	 */
	public  boolean IsTrue=false;
	/**
	 * Set by the download listeners, and both must be true before checkIfAllDownloadsFinished
	 * leaves this screen; a picture error also sets its flag, but an INI error does not.
	 */
	private boolean iniDownloaded = false;
	private boolean picsDownloaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);

		Lib.setLightFont(((ViewGroup) this.getWindow().getDecorView()));

		MainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		CILicenseCode = (CustomInput2) findViewById(R.id.customInput2_a_identify_company);
		BtnSubmit = (Button) findViewById(R.id.btn_a_license_submit);
		ImgCharityLogo = (ImageView) findViewById(R.id.img_a_login_charity_logo);
		PrgLoading = (ProgressBar) findViewById(R.id.prgBar_loading);

		CILicenseCode.initProperties("کد لایسنس", Color.parseColor("#ffffff"), getResources().getDrawable(R.drawable.ic_password));

		// These three preference reads are only written to the log.
		String filename = Master.PREFERENCES.getString("name", "");
		String id = Master.PREFERENCES.getString("color", "");

		String api = Master.PREFERENCES.getString("api", "");

		Log.i("fffff2", filename + id + api);

		BtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LicenseCode = CILicenseCode.getText().toString();
				SharedPreferences preferences = Master.PREFERENCES;
				// The code is saved before any check, so an empty or rejected code is stored as
				// well.
				preferences.edit().putString("LicenseCode", LicenseCode).apply();

				// Nothing is inserted between FILES_URL and the code, so FILES_URL must already
				// end with its separator; with code abc the URL ends in abc/setting.ini.
				if (LicenseActivity.Ini_URL.isEmpty()) {
					LicenseActivity.Ini_URL = Master.FILES_URL + LicenseCode + "/setting.ini";
				}

				if (!Lib.isNetworkReachable(LicenseActivity.this)) {
					Toast.makeText(LicenseActivity.this, "خطا در برقراری ارتباط با اینترنت", Toast.LENGTH_LONG).show();
				} else if (LicenseCode.isEmpty()) {
					Toast.makeText(LicenseActivity.this, "کد لایسنس وارد نشده است", Toast.LENGTH_LONG).show();
				} else {
					Log.i("Debug", LicenseActivity.Ini_URL);
					CheckURL(isAvailable -> {
						if (!isAvailable) {
							Toast.makeText(LicenseActivity.this, "کد لایسنس اشتباه است", Toast.LENGTH_LONG).show();
							// Clearing the URL makes the next submit rebuild it from the newly
							// typed code instead of reusing the rejected one.
							LicenseActivity.Ini_URL = "";
						} else {
							// Changes the shared static FILES_URL in place by appending the code,
							// unless a preference keyed by the code text itself exists.
							if (!Master.PREFERENCES.contains(LicenseCode)) {
								Master.FILES_URL=Master.FILES_URL + LicenseCode;
							}
							// Indefinite, so it stays until checkIfAllDownloadsFinished dismisses
							// it; the text is styled white, right-to-left, in the app's light
							// font.
							snackbar = Snackbar.make(MainLayout, "در حال دریافت اطلاعات... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
							View snackBarView2 = snackbar.getView();
							snackBarView2.setBackgroundColor(Color.rgb(30, 30, 30));
							TextView textView = (TextView) snackBarView2.findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.WHITE);
							textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
							textView.setTypeface(Master.MAIN_FONT_LIGHT);
							snackbar.show();
							// Both downloads start together and may finish in either order; the
							// two flags make the finish check independent of that order.
							DownloadSettings();
							DownloadPics(LicenseActivity.this);

						}
					});
				}
			}
		});
	}

	/**
	 * Called from every download listener. Once both flags are set, it saves LicenseIsEntered as
	 * true, opens LoginActivity, closes this activity and dismisses the snackbar.
	 */
	private void checkIfAllDownloadsFinished() {
		if (iniDownloaded && picsDownloaded) {
			Master.PREFERENCES.edit().putBoolean("LicenseIsEntered", true).apply();

			Intent intent = new Intent(LicenseActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
			snackbar.dismiss();
		}
	}

	/**
	 * Runs the availability check for the current Ini_URL on a new thread and hands the result to
	 * the caller's callback before logging it.
	 */
	public void CheckURL(Lib.URLChecker.UrlCheckCallback callback) {
		new Thread(() -> {
			Lib.URLChecker.isUrlAvailable(Ini_URL, isAvailable -> {
				IsTrue = isAvailable;
				callback.onResult(isAvailable);
				if (isAvailable) {
					System.out.println("✅ URL موجود است!");

				} else {
					System.out.println("❌ URL در دسترس نیست!");
				}
			});
		}).start();
	}

	public void DownloadSettings() {
		IniDownloader downloader = new IniDownloader(this, new IniDownloader.OnIniDownloadListener() {
			@Override
			public void onIniDownloaded(Map<String, String> iniData) {
				// The flag is set and the finish check runs before the entries are logged, so the
				// screen may already be closing while the loop prints.
				iniDownloaded = true;
				checkIfAllDownloadsFinished();
				for (Map.Entry<String, String> entry : iniData.entrySet()) {
					// کلید را در متغیر ذخیره کنید
					String key = entry.getKey();

					// مقدار مربوطه را در متغیر مقدار ذخیره کنید
					String value = entry.getValue();

					// چاپ کردن مقدار کلید و مقدار
					Log.i("INI", key + " = " + value);
				}

			}

			@Override
			public void onError(String error) {
				// An error only logs; iniDownloaded stays false, so the snackbar stays up and
				// LoginActivity is not opened.
				Log.e("INI", error);
			}
		});

		downloader.execute(Ini_URL);
	}

	public void DownloadPics(Context context) {
		PicDownloader.DownloadPics(context, new PicDownloader.OnPicsDownloadListener() {
			@Override
			public void onDownloadComplete() {
				picsDownloaded = true;
				checkIfAllDownloadsFinished();
				Log.i("Pics", "تمام تصاویر با موفقیت دانلود شدند.");
			}

			@Override
			public void onError(String error) {
				// A picture failure counts as finished, so failed pictures do not hold up the move
				// to login.
				picsDownloaded = true;
				checkIfAllDownloadsFinished();
				Log.e("Pics", error);
			}
		});


	}


}
