package net.parentlink.common;

import android.app.Activity;

/**
 * Started by the stream; its own screen is another part of the app.
 */
public class AccountAssignment extends Activity {
}
