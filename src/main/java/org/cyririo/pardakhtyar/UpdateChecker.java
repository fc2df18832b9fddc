/*
 * Compares the installed version name with the first line of a remote version file and, when the
 * remote one is newer, shows a dialog whose download button hands the APK to DownloadManager.
 * check reads over the network on a background thread and posts the dialog to the main thread. The
 * static checking flag blocks overlapping checks from the start until no update is found, a dialog
 * button is pressed or showing fails. A one-shot receiver on the application context waits for the
 * enqueued download's ID; when no DownloadManager exists or enqueueing throws, the APK URL is
 * opened with ACTION_VIEW instead.
 */
package org.cyririo.pardakhtyar;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Checks a text version file under FILES_URL and downloads the matching APK.
 * IsPosDevice=true  -> versionPos.txt / versionPos + PardakhtYarPos.apk
 * IsPosDevice=false -> version.txt / version + PardakhtYar.apk
 * When the download completes, an install intent is started for the downloaded file.
 */
public final class UpdateChecker {

    private static final String TAG = "UPDATE";
    private static final String APP_APK_BASE = "PardakhtYar";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Volatile because it is written on the worker thread and read and written on the main thread.
     */
    private static volatile boolean checking = false;
    /**
     * ID of the most recently enqueued download; the receiver ignores completions for any other
     * ID.
     */
    private static long downloadId = -1L;
    /**
     * Non-null while a receiver is registered, which keeps it to at most one at a time.
     */
    private static BroadcastReceiver downloadReceiver = null;

    private UpdateChecker() {
    }

    public static void check(final Activity activity) {
        // A null or finishing activity, or a check still running, makes this call a no-op.
        if (checking || activity == null || activity.isFinishing()) return;
        checking = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String current = currentVersion(activity);
                final String latest = readLatestVersion();
                Log.i(TAG, "current=" + current + " latest=" + latest + " mode=" + (Master.IsPosDevice ? "POS" : "PHONE"));
                // A missing current or latest version, or a remote version that is equal or older,
                // counts as no update; checking is reset here only on that branch, while the
                // dialog path resets it itself.
                if (current != null && latest != null && compare(current, latest) < 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(activity);
                        }
                    });
                } else {
                    checking = false;
                }
            }
        }, "update-check").start();
    }

    private static String baseUrl() {
        // Ensures a trailing slash, e.g. "files" becomes "files/"; a null FILES_URL gives "/".
        String base = Master.FILES_URL == null ? "" : Master.FILES_URL;
        if (!base.endsWith("/")) base += "/";
        return base;
    }

    private static String versionFileName() {
        return Master.IsPosDevice ? "versionPos" : "version";
    }

    private static String[] versionFileNames() {
        String base = versionFileName();
        // The .txt name is tried first, then the name without an extension.
        return new String[]{base + ".txt", base};
    }

    private static String apkFileName() {
        return Master.IsPosDevice ? APP_APK_BASE + "Pos.apk" : APP_APK_BASE + ".apk";
    }

    /**
     * The first file that yields a non-empty line wins; null when both fail.
     */
    private static String readLatestVersion() {
        String[] names = versionFileNames();
        for (String fileName : names) {
            String v = readVersionFile(fileName);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    private static String readVersionFile(String fileName) {
        String url = baseUrl() + fileName;
        BufferedReader reader = null;
        try {
            URL u = new URL(url);
            reader = new BufferedReader(new InputStreamReader(u.openStream(), "UTF-8"));
            String line = reader.readLine();
            if (line == null) return null;
            // Only the first line is used; a byte order mark and zero-width spaces are removed
            // before trimming so they do not upset the numeric comparison.
            return line.replace("\uFEFF", "").replace("\u200B", "").trim();
        } catch (Exception e) {
            Log.e(TAG, "read version failed: " + url, e);
            return null;
        } finally {
            if (reader != null) try { reader.close(); } catch (Exception ignored) {}
        }
    }

    private static String currentVersion(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares dot-separated parts as integers, padding the shorter version with zeros and reading
     * a non-numeric part as 0. E.g. "1.2" against "1.10" compares 2 with 10 and gives -1, while
     * "1.2" against "1.2.0" gives 0.
     */
    private static int compare(String a, String b) {
        if (a == null || b == null) return 0;
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int max = Math.max(pa.length, pb.length);
        for (int i = 0; i < max; i++) {
            int ai = 0, bi = 0;
            try { ai = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0; } catch (Exception ignored) {}
            try { bi = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0; } catch (Exception ignored) {}
            if (ai < bi) return -1;
            if (ai > bi) return 1;
        }
        return 0;
    }

    private static void showDialog(final Activity activity) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.update_dialog);
            // Not cancelable by back press or outside touch, so only a button or a failure clears
            // checking.
            dialog.setCancelable(false);
            Button download = dialog.findViewById(R.id.download);
            Button cancel = dialog.findViewById(R.id.cancel);
            if (download != null) {
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        checking = false;
                        startDownload(activity);
                    }
                });
            }
            if (cancel != null) {
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        checking = false;
                    }
                });
            }
            // Shown after 350 ms; if showing throws, e.g. because the activity is gone, the flag
            // is cleared so a later check can run.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try { dialog.show(); } catch (Exception ignored) { checking = false; }
                }
            }, 350);
        } catch (Exception e) {
            checking = false;
            Log.e(TAG, "show update dialog failed", e);
        }
    }

    /**
     * Saves into the public Downloads folder under the APK name; if setting that destination
     * throws, DownloadManager keeps its default location. The receiver is registered before
     * enqueue, so it is in place before the download can finish.
     */
    private static void startDownload(final Activity activity) {
        final String url = baseUrl() + apkFileName();
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) { openInBrowser(activity, url); return; }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(apkFileName());
            request.setDescription("در حال دریافت نسخه جدید");
            request.setMimeType(APK_MIME);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            try {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName());
            } catch (Exception ignored) {
            }
            registerDownloadReceiver(activity, dm);
            downloadId = dm.enqueue(request);
            Log.i(TAG, "download enqueued: " + url + " id=" + downloadId);
            Toast.makeText(activity, "در حال دانلود نسخه جدید...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "start download failed: " + url, e);
            openInBrowser(activity, url);
        }
    }

    /**
     * Registered on the application context so it does not depend on the activity's lifetime; it
     * reads downloadId when the broadcast arrives.
     */
    private static void registerDownloadReceiver(final Activity activity, final DownloadManager dm) {
        if (downloadReceiver != null) return;
        final Context appContext = activity.getApplicationContext();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Another download's broadcast leaves the receiver registered for this one
                if (id != downloadId) return;
                try {
                    Uri uri = dm.getUriForDownloadedFile(id);
                    Log.i(TAG, "download complete id=" + id + " uri=" + uri);
                    // With no file URI nothing is launched, but the finally block still
                    // unregisters the receiver.
                    if (uri == null) return;

                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, APK_MIME);
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    appContext.startActivity(install);
                } catch (Exception e) {
                    Log.e(TAG, "install intent failed", e);
                    // When the install screen cannot be started the user is told to install from
                    // Downloads; either way the receiver is removed and the field cleared so the
                    // next download registers afresh.
                    Toast.makeText(appContext, "فایل دانلود شد؛ لطفا از پوشه Downloads نصب کنید", Toast.LENGTH_LONG).show();
                } finally {
                    try { appContext.unregisterReceiver(this); } catch (Exception ignored) {}
                    downloadReceiver = null;
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            // From API 33 a receiver registered at runtime must state whether it is exported;
            // EXPORTED lets the broadcast from the download service reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(downloadReceiver, filter);
            }
        } catch (Exception e) {
            Log.e(TAG, "register download receiver failed", e);
            // Cleared on failure so a later download tries to register again.
            downloadReceiver = null;
        }
    }

    /**
     * Fallback that hands the URL to whatever app handles ACTION_VIEW for it, usually a browser;
     * failures are only logged.
     */
    private static void openInBrowser(Activity activity, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "open download failed: " + url, e);
        }
    }
}
