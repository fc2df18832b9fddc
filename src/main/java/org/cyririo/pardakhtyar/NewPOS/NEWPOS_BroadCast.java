/*
 * Receives result broadcasts and copies each known extra into a new NEWPOS_Response. It then
 * records the outcome in the shared Master.LastTransactionRRN for other code to read.
 */
package org.cyririo.pardakhtyar.NewPOS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.cyririo.pardakhtyar.Master;

public class NEWPOS_BroadCast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra returns null for any extra the intent lacks, so any subset of these
        // fields may be null after this block.
        NEWPOS_Response newpos_response = new NEWPOS_Response();
        newpos_response.compName = intent.getStringExtra("CompanyName");
        newpos_response.ER = intent.getStringExtra("Error");
        newpos_response.TO = intent.getStringExtra("TimeOut");
        newpos_response.SC = intent.getStringExtra("SwipeCard");
        newpos_response.BR = intent.getStringExtra("BarCodeStatus");
        newpos_response.CP = intent.getStringExtra("CheckPaper");
        newpos_response.PS = intent.getStringExtra("PrintStatus");
        newpos_response.MI = intent.getStringExtra("MifareResult");
        newpos_response.RS = intent.getStringExtra("ResponseCode");
        newpos_response.GI = intent.getStringArrayExtra("GetInfo");
        newpos_response.TS = intent.getStringExtra("getLastSaleSuccessfulTrx");
        newpos_response.TF = intent.getStringExtra("getLastSaleFailedTrx");
        newpos_response.GC = intent.getStringExtra("CardInfo");

        // Only a response code of exactly "00" stores the RRN extra, and that value is null if the
        // RRN extra is absent. Any other code, or no code at all, writes "-1". Every broadcast
        // therefore overwrites the shared value, replacing any earlier success.
        if (newpos_response.RS != null) {
            Log.e("posapp", "RS:" + newpos_response.RS);
            Log.e("posapp", "TS:" + newpos_response.TS);
            if (newpos_response.RS.equals("00")) {
                newpos_response._RRN = intent.getStringExtra("RRN");
                Master.LastTransactionRRN = newpos_response._RRN;
            } else {
                Master.LastTransactionRRN = "-1";
            }
        } else {
            Master.LastTransactionRRN = "-1";
        }
    }
}
