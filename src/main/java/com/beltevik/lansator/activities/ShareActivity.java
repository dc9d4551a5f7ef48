/*
 * Declares an activity that adds nothing to the platform Activity defaults.
 */
package com.beltevik.lansator.activities;

import android.app.Activity;

public class ShareActivity extends Activity {
}
