// Stand-in for the SIP engine's call screen: an empty Activity the app names in its intents.
package org.sipdroid.sipua.ui;

import android.app.Activity;

public class Sipdroid extends Activity {
}
