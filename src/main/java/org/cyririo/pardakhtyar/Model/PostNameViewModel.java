/*
 * Pairs an int id with its text; both are public and set by the constructor with no validation.
 */
package org.cyririo.pardakhtyar.Model;

public class PostNameViewModel {

    public int PostNameId;
    public String PostNameText;

    public PostNameViewModel(int PostNameId, String PostNameText) {
        this.PostNameId = PostNameId;
        this.PostNameText = PostNameText;
    }

}
