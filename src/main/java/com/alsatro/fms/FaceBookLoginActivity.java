/*
 * Declares an empty Activity with no behaviour of its own.
 */
package com.alsatro.fms;

import android.app.Activity;

public class FaceBookLoginActivity extends Activity {
}
