/*
 * Stores one person's record as public fields: a long id plus names, a national code, a job,
 * several phone numbers, a fax and three addresses, all copied straight from the constructor.
 */
package org.cyririo.pardakhtyar.Model;

public class PersonListViewModel {

    public long PersonId;
    public String Name;
    public String Family;
    public String NationalCode;
    public String FatherName;
    public String Job;
    public String Tell;
    public String Mobile;
    public String Mobile2;
    public String HomeTell;
    public String OfficeTell;
    public String Fax;
    public String Address;
    public String HomeAddr;
    public String OfficeAddr;

    /**
     * Fifteen parameters, fourteen of them String, are assigned in order; callers must keep this
     * exact order because the compiler cannot catch two swapped String arguments.
     */
    public PersonListViewModel(long PersonId, String Name, String Family, String NationalCode, String FatherName, String Job, String Tell, String Mobile, String Mobile2, String HomeTell, String OfficeTell, String Fax, String Address, String HomeAddr, String OfficeAddr) {
        this.PersonId = PersonId;
        this.Name = Name;
        this.Family = Family;
        this.NationalCode = NationalCode;
        this.FatherName = FatherName;
        this.Job = Job;
        this.Tell = Tell;
        this.Mobile = Mobile;
        this.Mobile2 = Mobile2;
        this.HomeTell = HomeTell;
        this.OfficeTell = OfficeTell;
        this.Fax = Fax;
        this.Address = Address;
        this.HomeAddr = HomeAddr;
        this.OfficeAddr = OfficeAddr;

    }

}
