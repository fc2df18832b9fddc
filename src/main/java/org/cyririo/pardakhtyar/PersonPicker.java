/*
 * Hands a chosen person's ID, name and mobile to whichever Target the static field holds; dispatch
 * returns false when none is set.
 */
package org.cyririo.pardakhtyar;

/**
 * Forwards a selected person to the currently registered {@link #activeTarget}.
 */
public final class PersonPicker {

    public interface Target {
        void onPersonSelected(long personId, String fullName, String mobile);
    }

    public static Target activeTarget = null;

    private PersonPicker() {
    }

    public static boolean dispatch(long personId, String fullName, String mobile) {
        // Read once into a local, so the null check and the call use the same target even if the
        // field changes in between.
        Target target = activeTarget;
        if (target == null) return false;
        target.onPersonSelected(personId, fullName, mobile);
        return true;
    }
}
