/*
 * Acts as the home menu after login. It starts Bugsnag error and performance reporting and shows
 * the stored mamor name, mobile, company name, version and logo. It also wires each menu button to
 * open its own activity. It asks for storage read permission and reports only a denial, offers a
 * confirm dialog that logs out by overwriting the stored mamor keys, and starts an update check
 * once all listeners are set. Everything shown is read from Master.PREFERENCES and
 * SplashActivity.VersionName, so it reflects what earlier screens saved.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.performance.BugsnagPerformance;

import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.PicDownloader;
import org.cyririo.pardakhtyar.R;
import org.cyririo.pardakhtyar.UpdateChecker;

public class MainActivity extends Activity {
	private LinearLayout MainLayout;
	private Button BtnMyGhabzList;
	private Button BtnPersonEdit;
	private Button BtnGhabzEdit;
	private Button BtnForceGhabzEdit;
	private Button BtnVosooli;
	private RelativeLayout LytLogout;
	private Button BtnDefaultSettings;
	private TextView TxtMamorFullName;
	private TextView TxtVersionName;
	private ImageView ImgLogo;
	private TextView TxtCompanyName;
	/**
	 * Request code that onRequestPermissionsResult matches to pick out this storage request.
	 */
	private static final int STORAGE_PERMISSION_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started first in onCreate, so the rest of setup runs after reporting is active.
		Bugsnag.start(this);
		BugsnagPerformance.start(this);
		setContentView(R.layout.activity_main);

		// Assigning variables to fields
		MainLayout = findViewById(R.id.layout_main);
		BtnMyGhabzList = findViewById(R.id.btn_a_main_myGhabz);
		BtnPersonEdit = findViewById(R.id.btn_a_main_personEdit);
		BtnGhabzEdit = findViewById(R.id.btn_a_main_ghabzEdit);
		BtnForceGhabzEdit = findViewById(R.id.btn_a_main_force_ghabzEdit);
		BtnVosooli = findViewById(R.id.btn_a_main_vosooli);
		BtnDefaultSettings = findViewById(R.id.btn_a_main_defaultSettings);
		LytLogout = findViewById(R.id.lyt_logout);
		TxtMamorFullName = findViewById(R.id.txt_mamorFullName);
		TxtVersionName = findViewById(R.id.txt_main_versionName);
		ImgLogo = findViewById(R.id.img_logo);
		TxtCompanyName = findViewById(R.id.txt_Company_Name);

		// Setting fonts
		Lib.setBoldFont(MainLayout);

		// Showing the logged-in mamor's details
		if (!Master.PREFERENCES.getString("MAMOR_ID", "").isEmpty()) {
			// The name block is filled only when both MAMOR_ID and MAMOR_FULL_NAME are non-empty;
			// otherwise the company name, version, logo and colour also stay as laid out.
			String MamorName = Master.PREFERENCES.getString("MAMOR_FULL_NAME", "");

			if (!MamorName.isEmpty()) {
				// Example: full name X with mobile M shows "X (M)"; with no stored mobile only X
				// is shown.
				if (!Master.PREFERENCES.getString("MAMOR_MOBILE", "").isEmpty())
					MamorName = MamorName + " (" + Master.PREFERENCES.getString("MAMOR_MOBILE", "") + ")";
				TxtMamorFullName.setText(MamorName);
				TxtCompanyName.setText(Master.PREFERENCES.getString("name", ""));

				TxtVersionName.setText(SplashActivity.VersionName);
				Bitmap imageFromSharedPreferences = PicDownloader.getImageFromSharedPreferences(this, "logo");
				if (imageFromSharedPreferences != null) {
					ImgLogo.setImageBitmap(imageFromSharedPreferences);
				}

				// Colours only the name text; an empty value keeps the layout colour, and a
				// malformed one makes Color.parseColor throw.
				String color = Master.PREFERENCES.getString("color", "");
				if (!color.isEmpty()) {
					TxtMamorFullName.setTextColor(Color.parseColor(color));
				}
			}
		}

		// Checking storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Asked on each onCreate while the permission is not granted; the outcome arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
		}

		// Listeners
		BtnMyGhabzList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MyGhabzActivity.class);
				startActivity(intent);
			}
		});

		BtnPersonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PersonEditActivity.class);
				startActivity(intent);
			}
		});

		BtnGhabzEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, GhabzEditActivity.class);
				startActivity(intent);
			}
		});
		BtnForceGhabzEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ForceGhabzEditActivity.class);
				startActivity(intent);
			}
		});

		BtnVosooli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, VosooliReportActivity.class);
				startActivity(intent);
			}
		});

		BtnDefaultSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, DefaultSettingsActivity.class);
				startActivity(intent);
			}
		});

		LytLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is offered only while MAMOR_ID is non-empty; the "-1" that logout
				// writes also counts as non-empty here.
				if (!Master.PREFERENCES.getString("MAMOR_ID", "").isEmpty()) {
					final Dialog dialog = new Dialog(MainActivity.this);
					dialog.setContentView(R.layout.dialog_logout);
					// Not cancelable, so only the yes or no button closes it.
					dialog.setCancelable(false);
					Button noButton = dialog.findViewById(R.id.btn_dialog_logout_no);
					Button YesButton = dialog.findViewById(R.id.btn_dialog_logout_yes);

					YesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences.Editor editor = Master.PREFERENCES.edit();
							// Logout overwrites the three keys with "-1" rather than removing
							// them, then closes this activity.
							editor.putString("MAMOR_ID", "-1");
							editor.putString("MAMOR_FULL_NAME", "-1");
							editor.putString("MAMOR_MOBILE", "-1");
							editor.apply();
							dialog.dismiss();
							finish();
						}
					});

					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							dialog.show();
						}
					};
					// The dialog appears 350 ms after the tap, posted through the shared
					// Master.HANDLER rather than shown at once.
					Master.HANDLER.postDelayed(runnable, 350);

				}
			}
		});

		// Runs only after every listener has been set.
		UpdateChecker.check(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == STORAGE_PERMISSION_CODE) {
			// A grant needs no action. An empty result array, which Android delivers when the
			// request is interrupted, is handled like a denial and shows the toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
			} else {
				Toast.makeText(this, "دسترسی به حافظه رد شد", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
