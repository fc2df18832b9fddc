/*
 * Same shape as PostNameViewModel: an int id and its text held as public fields.
 */
package org.cyririo.pardakhtyar.Model;

public class PreNameViewModel {

    public int PreNameId;
    public String PreNameText;

    public PreNameViewModel(int PreNameId, String PreNameText) {
        this.PreNameId = PreNameId;
        this.PreNameText = PreNameText;
    }

}
