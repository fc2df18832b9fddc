/*
 * Startup screen. It shows the app's version name and applies a stored logo bitmap and background
 * color from Master.PREFERENCES when they exist. After one second it opens the license, login or
 * main screen, chosen by stored values. The delayed Runnable is posted to the shared
 * Master.HANDLER with this activity as its token. onDestroy removes everything posted under that
 * token, so the routing never runs after the screen is destroyed.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;

import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.PicDownloader;
import org.cyririo.pardakhtyar.R;

public class SplashActivity extends Activity {
    private TextView txtVersionName;
    private ImageView ImgLogo;
    private RelativeLayout MainLayout;
    /**
     * Static, so other screens can read it once set here; it stays null if the package lookup
     * fails.
     */
    public static String VersionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        txtVersionName = findViewById(R.id.txt_a_splash_versionName);
        MainLayout = findViewById(R.id.main_layout);
        ImgLogo = findViewById(R.id.img_logo);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            VersionName = pInfo.versionName;
            txtVersionName.setText("V " + VersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // An empty default means no color is stored, and the layout background is then kept. A
        // stored value must be a string Color.parseColor accepts, such as "#RRGGBB".
        String color = Master.PREFERENCES.getString("color", "");
        // Null when nothing is stored under "white", which leaves the layout's logo in place.
        Bitmap bitmap = PicDownloader.getImageFromSharedPreferences(SplashActivity.this, "white");

        if (bitmap != null) {
            // Cleared so only the stored bitmap shows, not the layout's background drawable behind
            // it.
            ImgLogo.setBackground(null);
            ImgLogo.setImageBitmap(bitmap);
        }

        if (!color.equals("")) {
            MainLayout.setBackgroundColor(Color.parseColor(color));
        }

        Log.i("test22" , Master.PREFERENCES.getString("api",""));

        // After a short delay, route to license entry, login or main screen, unless the screen is
        // closed first (onDestroy drops the callback)
        HandlerCompat.postDelayed(Master.HANDLER, new Runnable() {
            public void run() {
                // "-1" marks that no id has been stored.
                String MamorId = Master.PREFERENCES.getString("MAMOR_ID", "-1");
                boolean LicenseIsEntered = Master.PREFERENCES.getBoolean("LicenseIsEntered", false);

                // Without the license flag the user goes to LicenseActivity. With it, MAMOR_ID
                // "-1" leads to LoginActivity and any other id to MainActivity. Each branch
                // finishes the splash.
                if (LicenseIsEntered) {
                    if (MamorId.equals("-1")) {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, LicenseActivity.class);
                    startActivity(intent);
                    finish();
                }
                // Applies the fade to the activity switch started just above.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, this, 1000L);
    }

    @Override
    protected void onDestroy() {
        // Passing this activity as the token clears only the callbacks this screen posted, not
        // others on the shared handler.
        Master.HANDLER.removeCallbacksAndMessages(this);
        super.onDestroy();
    }


}
