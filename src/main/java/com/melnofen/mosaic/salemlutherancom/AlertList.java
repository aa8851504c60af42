package com.melnofen.mosaic.salemlutherancom;

import android.app.Activity;

/**
 * Started by the stream; its own screen is another part of the app.
 */
public class AlertList extends Activity {
}
