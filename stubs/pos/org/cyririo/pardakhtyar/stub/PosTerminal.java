/*
 * Stand-in for the PEC smartpos card terminal (a device, not rebuilt). Under Robolectric it takes
 * the sale that NEWPOS_Util.sendTransaction started and answers it with the "com.pec.ThirdCompany"
 * broadcast that NEWPOS_BroadCast reads: approved with a new RRN, or refused.
 */
package org.cyririo.pardakhtyar.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class PosTerminal {
    private static long lastRrn = 0;

    /** Answers the last sale started and returns its intent, or null when no sale was started. */
    public static Intent answerSale(boolean approve) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent, sale = null;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null)
            if ("com.pec.smartpos.cpsdk".equals(intent.getAction()) && "Sale".equals(intent.getStringExtra("transactionType")))
                sale = intent;
        if (sale == null) return null;
        Intent answer = new Intent("com.pec.ThirdCompany").putExtra("CompanyName", sale.getStringExtra("CompanyName"));
        if (approve && Long.parseLong(sale.getStringExtra("AM")) > 0)
            answer.putExtra("ResponseCode", "00").putExtra("RRN", String.format(Locale.ROOT, "%012d", ++lastRrn));
        else
            answer.putExtra("ResponseCode", "51");
        application.sendBroadcast(answer);
        shadowOf(Looper.getMainLooper()).idle();
        return sale;
    }
}
