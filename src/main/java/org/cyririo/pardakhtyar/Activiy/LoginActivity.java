/*
 * Asks the server to send a verification code to a mobile number and, on success, opens the
 * verification screen with that number. On creation it applies the saved branding, which is the
 * background colour and the "white" picture, and resets the saved list-filter preferences to
 * defaults. The submit handler checks network, emptiness, length and a ten-second cooldown. It
 * then posts the request through the shared Volley queue.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.cyririo.pardakhtyar.CustomView.CustomInput1;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.PicDownloader;
import org.cyririo.pardakhtyar.R;

public class LoginActivity extends AppCompatActivity {
	private RelativeLayout MainLayout;
	private CustomInput1 CIMobile;
	private ImageView ImgCharityLogo;
	private ProgressBar PrgLoading;
	private Button BtnSubmit;
	/**
	 * Time of the last sent request in milliseconds; 0 means none yet, which lets the first submit
	 * past the cooldown.
	 */
	private long timeMillis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Lib.setLightFont(this.getWindow().getDecorView());

		MainLayout = findViewById(R.id.main_layout);
		CIMobile = findViewById(R.id.customInput1_a_identify_mobile);
		BtnSubmit = findViewById(R.id.btn_a_login_submit);
		ImgCharityLogo = findViewById(R.id.img_a_login_charity_logo);
		PrgLoading = findViewById(R.id.prgBar_loading);

		String color = Master.PREFERENCES.getString("color", "");
		Log.i("TESTTTT", color);
		// A null bitmap leaves the layout's own logo in place.
		Bitmap imageFromSharedPreferences = PicDownloader.getImageFromSharedPreferences(this, "white");
		if (imageFromSharedPreferences != null) {
			ImgCharityLogo.setImageBitmap(imageFromSharedPreferences);
		}

		// An empty colour keeps the layout background; a non-empty value must be a format
		// Color.parseColor accepts, or it throws IllegalArgumentException.
		if (!color.equals("")) {
			MainLayout.setBackgroundColor(Color.parseColor(color));
		}

		// ذخیره مقادیر در PREFERENCES
		SharedPreferences.Editor editor = Master.PREFERENCES.edit();
		// Each time this screen is created the filter choices are reset: every status check box
		// off, no selected id (-1), and no month type, street or last-year filter.
		editor.putBoolean("checkBoxAyandeh", false);
		editor.putBoolean("checkBoxSader", false);
		editor.putBoolean("checkBoxPardakht", false);
		editor.putBoolean("checkBoxBatel", false);
		editor.putBoolean("checkBoxEnseraf", false);
		editor.putBoolean("checkBoxChap", false);
		editor.putInt("lastSelectedId", -1);
		editor.putString("FilteredMonthType", "");
		editor.putBoolean("LastYear", false);
		editor.putInt("LastYearSelected", 0);
		editor.putString("FilteredStreetId", "");
		editor.putString("FilteredStreetName", "");
		editor.apply();



		CIMobile.initProperties("تلفن همراه", Color.parseColor("#ffffff"), getResources().getDrawable(R.drawable.ic_mobile_white));

		BtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String mobile = CIMobile.getText();

				if (!Lib.isNetworkReachable(LoginActivity.this)) {
					Toast.makeText(LoginActivity.this, "خطا در برقراری ارتباط با اینترنت", Toast.LENGTH_LONG).show();
				} else if (mobile.isEmpty()) {
					Toast.makeText(LoginActivity.this, "تلفن همراه وارد نشده است", Toast.LENGTH_LONG).show();
				} else if (mobile.length() < 11) {
					Toast.makeText(LoginActivity.this, "شماره موبایل باید 11 کاراکتر باشد", Toast.LENGTH_LONG).show();
				} else if (timeMillis != 0 && (timeMillis == 0 || System.currentTimeMillis() <= timeMillis + 10000)) {
					Toast.makeText(LoginActivity.this, "عملیات هر 10 ثانیه امکان پذیر میباشد. لطفا صبر کنید", Toast.LENGTH_LONG).show();
				} else {
					// The timestamp is taken when sending, not on reply, so the cooldown counts
					// from the request.
					timeMillis = System.currentTimeMillis();
					PrgLoading.setVisibility(View.VISIBLE);
					// The number goes through Lib.englishNumber both here and in the MOBILE extra,
					// so the server and the next screen get the same form.
					String LoginUrl = Master.LOGIN_URL() + "?mobile=" + Lib.englishNumber(mobile);

					StringRequest LoginRequest = new StringRequest(StringRequest.Method.POST, LoginUrl, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							PrgLoading.setVisibility(View.INVISIBLE);
							// A null or empty reply only hides the progress bar; any non-empty
							// reply without the text Active Code is Send gets the not-found toast.
							if (null != response && response.length() > 0) {
								if (response.contains("Active Code is Send")) {
									Intent intent = new Intent(LoginActivity.this, VerificationCodeActivity.class);
									// The logo is passed as a shared element named
									// transition_a_login_logo for the scene transition.
									ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this, ImgCharityLogo, "transition_a_login_logo");
									intent.putExtra("MOBILE", Lib.englishNumber(mobile));
									startActivity(intent, optionsCompat.toBundle());
								} else
									Toast.makeText(LoginActivity.this, "شخصی با این تلفن همراه یافت نشد", Toast.LENGTH_LONG).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							PrgLoading.setVisibility(View.INVISIBLE);
							Toast.makeText(LoginActivity.this, "در روند عملیات خطایی رخ داد", Toast.LENGTH_LONG).show();
						}
					});
					// A 10,000 ms timeout with 0 retries, so a slow server produces one error
					// toast after about ten seconds, the same length as the cooldown.
					LoginRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
					Master.REQUEST_QUEUE.add(LoginRequest);
				}
			}
		});
	}
}
