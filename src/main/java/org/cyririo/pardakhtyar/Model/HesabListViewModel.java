/*
 * Pairs an int id with its display name; both are public fields filled by the constructor.
 */
package org.cyririo.pardakhtyar.Model;

public class HesabListViewModel {

    public int HesabTypeId;
    public String HesabTypeName;

    public HesabListViewModel(int HesabTypeId, String HesabTypeName) {
        this.HesabTypeId = HesabTypeId;
        this.HesabTypeName = HesabTypeName;
    }

}
