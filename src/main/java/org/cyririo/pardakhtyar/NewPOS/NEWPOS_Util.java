/*
 * Talks to an external payment app through intents. sendTransaction starts a sale activity, while
 * the print and query methods start a foreground service in that app by explicit component.
 * Receipts are built as text and rendered by drawText into one bitmap, with an optional stored
 * picture above the text. saveFile then writes the bitmaps to external storage, and printBitMap
 * starts the service with the bitmap count. None of these methods return a result.
 */
package org.cyririo.pardakhtyar.NewPOS;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.PicDownloader;
import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;

public class NEWPOS_Util {

    /**
     * Starts the sale screen with the amount string passed through unchanged; nothing here formats
     * or checks it.
     */
    public static void sendTransaction(Context context, String PrintAmount) {
        // Normal Sale Request
        Intent intent = new Intent("com.pec.smartpos.cpsdk");
        intent.putExtra("transactionType", "Sale");
        intent.putExtra("CompanyName", NEWPOS_TAG.CompanyName_Value);
        intent.putExtra("AM", PrintAmount);
        intent.putExtra("SC", "1000135");
        intent.putExtra("paymentType", "CARD");
        context.startActivity(intent);
    }


    /**
     * Builds the receipt text in this order: an optional block between dashed lines when isRePrint
     * is true, a line with today's date, then name, formatted amount and subject under fixed
     * labels, then four stored preference strings with a dashed separator after the first.
     */
    public static void printGhabzPaymentBill(String _Name, String _Amount, String _Subject, String _Date, boolean isRePrint) {

        if (_Date == null || _Date.isEmpty())
            _Date = ShamsiDateUtil.getCurrentShamsiDate();

        String ReprintPrefix = "";
        if (isRePrint) {
            ReprintPrefix = "--------------------------------------\n" +
                    "           \u0686\u0627\u067e \u0645\u062c\u062f\u062f\n" +
                    "--------------------------------------\n";
        }

        String txt = ReprintPrefix +
                "\u062a\u0627\u0631\u06cc\u062e \u0686\u0627\u067e: " + ShamsiDateUtil.getCurrentShamsiDate() + "\n";

        txt += "\u0646\u06cc\u06a9\u0648\u06a9\u0627\u0631 \u0645\u062d\u062a\u0631\u0645 : " + _Name + "\n";
        txt += "\u0645\u0628\u0644\u063a: " + Lib.formatAmount(_Amount) + " \u0631\u06cc\u0627\u0644 \n";
        txt += "\u0628\u0627\u0628\u062a: " + _Subject + "\n";
        // Each stored footer value defaults to an empty string, so an unset key still yields a
        // blank line and adds to the rendered height.
        txt += Master.PREFERENCES.getString("thanks", "") + "\n";
        txt += "--------------------------------------\n";
        txt += Master.PREFERENCES.getString("phone", "") + "\n";
        txt += Master.PREFERENCES.getString("address", "") + "\n";
        txt += Master.PREFERENCES.getString("social", "") + "\n";

        // Rendering and dispatch both happen inside this call, and printText catches any failure,
        // so this method cannot report a print error.
        printText(txt);

        Master.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }

    /**
     * Longer variant whose caller supplies the date, receipt numbers, person id and the labels for
     * amount, pay method and cash type, so nothing here reads the clock. A null _Date prints as
     * the text null instead of falling back to today. The reprint marker is a single line, without
     * the dashed block of the shorter overload.
     */
    public static void printGhabzPaymentBill(String _Name, String _Amount, String _Subject, String _Date, boolean isRePrint,
                                             String _CashNo, String _CashId, String _PersonId,
                                             String _AmountLabel, String _PayMethodLabel, String _CashTypeText) {
        String txt = (isRePrint ? "           \u0686\u0627\u067e \u0645\u062c\u062f\u062f\n" : "") +
                "\u062a\u0627\u0631\u06cc\u062e: " + _Date + "\n";
        txt += "\u0634\u0645\u0627\u0631\u0647 \u0642\u0628\u0636: " + _CashNo + " (" + _CashId + ")\n";
        txt += "\u0646\u06cc\u06a9\u0648\u06a9\u0627\u0631 \u0645\u062d\u062a\u0631\u0645 : " + _Name + " (" + _PersonId + ")\n";
        txt += _AmountLabel + ": " + Lib.formatAmount(_Amount) + " \u0631\u06cc\u0627\u0644 \n";
        txt += "\u0628\u0627\u0628\u062a: " + _Subject + " (" + _CashTypeText + ")\n";
        txt += "\u0646\u0648\u0639 \u067e\u0631\u062f\u0627\u062e\u062a: " + _PayMethodLabel + "\n";
        txt += Master.PREFERENCES.getString("thanks", "") + "\n";
        txt += "--------------------------------------\n";
        txt += Master.PREFERENCES.getString("phone", "") + "\n";
        txt += Master.PREFERENCES.getString("address", "") + "\n";
        txt += Master.PREFERENCES.getString("social", "") + "\n";
        printText(txt);
    }

    /**
     * Renders the whole text into one 500 px wide bitmap at text size 45 and sends it as a
     * one-item list; any exception from drawing, saving or starting the service is caught here.
     */
    public static void printText(String printText) {
        try {
            List<Bitmap> bitmapList = new ArrayList<>();
            bitmapList.add(drawText(printText, 500, 45));
            printBitMap(Master.MASTER_CONTEXT, bitmapList);
        } catch (Exception ignored) {

        }
    }

    /**
     * The files are written before the service starts. The intent carries only the company name,
     * the receipt-bitmap print type and the number of bitmaps, not the images.
     * startForegroundService needs API level 26 or later.
     */
    public static void printBitMap(Context context, List<Bitmap> bitmapList) {
        saveFile(bitmapList);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.pec.smartpos", "com.pec.smartpos.cpsdk.PecService"));
        intent.putExtra("CompanyName", NEWPOS_TAG.CompanyName_Value);
        intent.putExtra(NEWPOS_PrintType.printType, NEWPOS_PrintType.receiptBitMap);
        intent.putExtra("NumOfBitMap", bitmapList.size());
        context.startForegroundService(intent);
    }

    /**
     * Returns at once with no result; the request flag is the string "true", and NEWPOS_BroadCast
     * reads an extra under the same getLastSaleSuccessfulTrx name.
     */
    public static void getLastTransactionSuccessful(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.pec.smartpos", "com.pec.smartpos.cpsdk.PecService"));
        intent.putExtra("CompanyName", NEWPOS_TAG.CompanyName_Value);
        intent.putExtra("getLastSaleSuccessfulTrx", "true");
        context.startForegroundService(intent);
    }

    /**
     * Mirrors getLastTransactionSuccessful with the failed-sale key, which NEWPOS_BroadCast also
     * reads under the getLastSaleFailedTrx name.
     */
    public static void getLastTransactionFailed(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.pec.smartpos", "com.pec.smartpos.cpsdk.PecService"));
        intent.putExtra("CompanyName", NEWPOS_TAG.CompanyName_Value);
        intent.putExtra("getLastSaleFailedTrx", "true");
        context.startForegroundService(intent);
    }

    /**
     * The checkPaper constant serves as both the key and the value of the extra.
     */
    public static void checkPaper(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.pec.smartpos", "com.pec.smartpos.cpsdk.PecService"));
        intent.putExtra("CompanyName", NEWPOS_TAG.CompanyName_Value);
        intent.putExtra(NEWPOS_PrintType.checkPaper, NEWPOS_PrintType.checkPaper);
        context.startForegroundService(intent);
    }

    /**
     * Lays the text out textWidth pixels wide, then makes a bitmap 210 px taller than the text and
     * draws the text against the bottom edge. With a 500 px width and a 1000 px layout, the bitmap
     * is 500 by 1210 and the text starts at y = 210. That leaves room for the 200 px picture plus
     * a 10 px gap.
     */
    public static Bitmap drawText(String text, int textWidth, int textSize) {
        // May be null, in which case the check below leaves the top 210 px blank white.
        Bitmap _Logo = PicDownloader.getImageFromSharedPreferences(Master.MASTER_CONTEXT, "print");
        // Set up text paint
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The typeface is loaded from assets on every call; if the file is missing this throws,
        // and printText's catch ends the print.
        Typeface tf = Typeface.createFromAsset(Master.MASTER_CONTEXT.getAssets(), "fonts/IRANSansFaNum_Light.ttf");
        textPaint.setTypeface(tf);
        // Lines wider than textWidth wrap, which raises getHeight and so the bitmap height;
        // includepad false keeps the height to the plain line metrics.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // Create bitmap
        Bitmap bitmap = Bitmap.createBitmap(textWidth, staticLayout.getHeight() + 210, Bitmap.Config.RGB_565);

        // Create canvas
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Draw background
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        // drawPaint covers the whole canvas in white, replacing the earlier drawColor result.
        canvas.drawPaint(backgroundPaint);

        // Without a stored print picture the receipt is printed without its header
        if (_Logo != null) {
            // Always scaled to a fixed 500 by 200, whatever textWidth is; centering uses the
            // canvas width, so with the 500 px width that printText passes, the x offset is 0.
            _Logo = Bitmap.createScaledBitmap(_Logo, 500, 200, false);
            canvas.drawBitmap(_Logo, (canvas.getWidth() - _Logo.getWidth()) / 2, 0, paint);
        }

        // save lets restore undo the translate below.
        canvas.save();

        // Draw text
        canvas.translate(0, canvas.getHeight() - staticLayout.getHeight());
        staticLayout.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    /**
     * Writes each bitmap to the external storage root as pic0.bmp, pic1.bmp and so on, overwriting
     * earlier files of those names. An empty list writes nothing, and any failure only prints a
     * stack trace. The data is compressed as PNG, which ignores the quality value.
     */
    private static void saveFile(List<Bitmap> bitmapList) {
        try {
            if (bitmapList.size() == 0) return;
            String filePath = Environment.getExternalStorageDirectory().getPath();
            File filePathParentFile = new File(filePath);
            if (!filePathParentFile.exists()) {
                filePathParentFile.mkdirs();
            }
            int index = 0;
            for (Bitmap bitmap : bitmapList) {
                String fileName = filePath + "/pic" + index + ".bmp";
                // try-with-resources closes each stream even if compress throws, but the throw
                // still leaves the loop through the outer catch, so later bitmaps are skipped.
                try (FileOutputStream fos = new FileOutputStream(fileName)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                }
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the bitmap as full-quality PNG and returns the bytes as an uppercase hex string, two
     * characters per byte.
     */
    public static String bitMapToByteArray(Bitmap bitmap) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        byte[] byteArray = stream.toByteArray();

        return bytesToHex(byteArray);
    }

    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Returns null for a null array and an empty string for an empty one. For a byte of -1, v is
     * 255, which selects HEX_ARRAY[15] for both halves and gives "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                // Masking with 0xFF maps a negative byte into 0 to 255, so the unsigned shift
                // picks the high nibble without sign bits.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        } else {
            return null;
        }
    }
}
