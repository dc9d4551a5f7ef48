/*
 * Process-wide holder of A/B test flags kept as one semicolon-separated string. The single
 * instance is created lazily and loads the string from AppController's preferences. setTestFlags
 * replaces the string and writes it back, while testFlagIsSet checks membership against the
 * in-memory copy only.
 */
package com.beltevik.lansator;

import com.beltevik.lansator.AppController;

public class ABTesting {


    private static final String TAG = ABTesting.class.getSimpleName();
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile ABTesting ourInstance = null;
    private String testFlags = null;


    ABTesting() {
        testFlags = AppController.getInstance().getTestFlagsFromPreferences();
    }

    public static ABTesting getInstance() {
        if (ourInstance == null) {
            synchronized (ABTesting.class) {
                if (ourInstance == null) {
                    ourInstance = new ABTesting();
                }
            }

        }
        return ourInstance;
    }

    public void setTestFlags(String testFlags) {
        if (testFlags == null) {
            // Null is stored as "", so after any set call testFlagIsSet takes the string path and
            // answers false instead of seeing null.
            testFlags = "";
        }
        this.testFlags = testFlags;
        AppController.getInstance().saveTestFlagsInPreferences(testFlags);

    }

    public boolean testFlagIsSet(String flag) {

        if (this.testFlags != null) {

            // A flag counts only when it is a whole entry followed by ';', e.g. "b"
            // matches in "a;b;" but not in "ab;".
            return (";" + testFlags).contains(";" + flag + ";");
        } else {
            // Reached only while the flags loaded in the constructor are still null and no set
            // call has happened.
            return false;
        }


    }


}
