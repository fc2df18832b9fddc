/*
 * Holds the extra key and the values that NEWPOS_Util puts on intents to choose receipt-bitmap
 * printing or a paper check.
 */
package org.cyririo.pardakhtyar.NewPOS;

public class NEWPOS_PrintType {

    public static final String printType = "printType";
    public static final String receiptBitMap = "receiptBitMap";
    public static final String checkPaper = "checkPaper";
}
