/*
 * Carries one row of data as public fields: ids, a serial, display names, an amount, contact
 * numbers, an address and a year, all set by a single constructor.
 */
package org.cyririo.pardakhtyar.Model;

public class GhabzListVeiwModel {

    public long GhabzId;
    public long PersonId;
    public long GhabzSerial;
    public String GhabzStateName;
    public String HesabTypeName;
    public String Ehdakonandeh;
    public long Amount;
    public String Tell;
    public String Mobile;
    public String Address;
    public int Year;

    /**
     * Arguments are assigned by position, and several neighbours share a type (long or String), so
     * swapped arguments still compile.
     */
    public GhabzListVeiwModel(long GhabzId, long PersonId, long GhabzSerial, String GhabzStateName, String HesabTypeName, String Ehdakonandeh, long Amount, String Tell, String Mobile, String Address, int Year) {
        this.GhabzId = GhabzId;
        this.PersonId = PersonId;
        this.GhabzSerial = GhabzSerial;
        this.GhabzStateName = GhabzStateName;
        this.HesabTypeName = HesabTypeName;
        this.Ehdakonandeh = Ehdakonandeh;
        this.Amount = Amount;
        this.Tell = Tell;
        this.Mobile = Mobile;
        this.Address = Address;
        this.Year = Year;
    }

}
