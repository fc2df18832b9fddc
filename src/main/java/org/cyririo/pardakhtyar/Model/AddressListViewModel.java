/*
 * Holds a name and address pair as two public mutable fields that the constructor sets.
 */
package org.cyririo.pardakhtyar.Model;

public class AddressListViewModel {

    public String AddressName;
    public String Address;

    public AddressListViewModel(String AddressName, String Address) {
        this.AddressName = AddressName;
        this.Address = Address;
    }

}
