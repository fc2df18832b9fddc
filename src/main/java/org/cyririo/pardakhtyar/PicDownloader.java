/*
 * Downloads four fixed images from Master.FILES_URL on a background pool and saves each one as
 * PNG-encoded Base64 in Master.PREFERENCES under its key. getImageFromSharedPreferences reverses
 * that encoding to rebuild the bitmap. Master.onCreate must have run first, because every method
 * here except downloadImage and encodeBitmapToBase64 uses Master.PREFERENCES. Saving, counting and
 * the listener callback all run on the main thread.
 */
package org.cyririo.pardakhtyar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PicDownloader {

    /**
     * Returns null on any exception, such as a malformed URL, a network error or a non-success
     * status when getInputStream throws, and also when decodeStream cannot decode the bytes.
     */
    public static Bitmap downloadImage(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs after the try-with-resources has closed the stream, so the connection is
                // released on success and on failure alike.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // تبدیل Bitmap به Base64
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // DEFAULT inserts line breaks, and decoding with DEFAULT in getImageFromSharedPreferences
        // accepts them.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    // ذخیره‌سازی Base64 در SharedPreferences
    public static void saveImageToSharedPreferences(Context context, String key, Bitmap bitmap) {
        SharedPreferences.Editor editor = Master.PREFERENCES.edit();
        String encodedImage = encodeBitmapToBase64(bitmap);
        editor.putString(key, encodedImage);
        editor.apply();
    }

    // بازیابی تصویر از SharedPreferences
    public static Bitmap getImageFromSharedPreferences(Context context, String key) {
        // A key that was never saved gives null here and therefore a null bitmap; data that is not
        // an image also makes decodeByteArray return null.
        String encodedImage = Master.PREFERENCES.getString(key, null);
        if (encodedImage != null) {
            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        return null;
    }

    // تعریف اینترفیس برای بازخورد
    public interface OnPicsDownloadListener {
        void onDownloadComplete();
        void onError(String errorMessage);
    }

    // دانلود تصاویر و اطلاع نتیجه به شنونده
    public static void DownloadPics(Context context, OnPicsDownloadListener listener) {
        // A new pool of four threads is created on every call and shut down once its downloads end.
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        // Posting to the main looper runs the saves, the counter and the listener one after
        // another on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Master.PREFERENCES.getString("LicenseCode", "");

        Map<String, String> imageUrls = new HashMap<>();
        imageUrls.put("logo", Master.FILES_URL + "/logo.png");
        imageUrls.put("background", Master.FILES_URL + "/background.png");
        imageUrls.put("print", Master.FILES_URL + "/print.png");
        imageUrls.put("white", Master.FILES_URL + "/white.png");

        int totalImages = imageUrls.size();
        // Counts finished downloads whether they succeeded or failed; with three successes and one
        // failure, the fourth increment reaches 4 and onError is chosen.
        AtomicInteger completedImages = new AtomicInteger(0);
        AtomicBoolean hasError = new AtomicBoolean(false);

        for (Map.Entry<String, String> entry : imageUrls.entrySet()) {
            String key = entry.getKey();
            String url = entry.getValue();

            // Downloads finish in any order, and the map's iteration order is unspecified.
            executorService.execute(() -> {
                Bitmap bitmap = downloadImage(url);

                handler.post(() -> {
                    if (bitmap != null) {
                        saveImageToSharedPreferences(context, key, bitmap);
                        Log.d("DownloadPics", key + " دانلود و ذخیره شد.");
                    } else {
                        hasError.set(true);
                        // onError fires once, after all four finish.
                        Log.e("DownloadPics", "خطا در دانلود " + key);
                    }

                    // The listener is called only when the count equals totalImages, which is 4
                    // here.
                    if (completedImages.incrementAndGet() == totalImages) {
                        if (hasError.get()) {
                            listener.onError("برخی تصاویر دانلود نشدند.");
                        } else {
                            listener.onDownloadComplete();
                        }
                    }
                });
            });
        }
        // shutdown() returns at once; tasks already submitted still run, and the pool accepts no
        // new ones.
        executorService.shutdown();
    }

}
