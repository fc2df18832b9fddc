/*
 * Data holder with only public fields, thirteen strings and the string array GI, which callers set
 * and read directly with no checks.
 */
package org.cyririo.pardakhtyar.NewPOS;

public class NEWPOS_Response {
    public String compName;
    public String ER;
    public String TO;
    public String SC;
    public String BR;
    public String CP;
    public String PS;
    public String MI;
    public String RS;
    public String TS;
    public String TF;
    public String GC;
    public String _RRN;
    public String[] GI;
}
