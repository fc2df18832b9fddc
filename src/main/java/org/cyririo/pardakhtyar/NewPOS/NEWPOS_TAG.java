package org.cyririo.pardakhtyar.NewPOS;

public class NEWPOS_TAG {
    // The company name that the terminal checks on every request and sends back in its answer.
    public static final String CompanyName_Value = "PardakhtYar";
}
