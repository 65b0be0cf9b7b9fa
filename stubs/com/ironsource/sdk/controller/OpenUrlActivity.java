// Stand-in for the IronSource mediation SDK's link screen (outside library, not served by any registry): the stand-in opens no links; only its type is checked.
package com.ironsource.sdk.controller;

import android.app.Activity;

public class OpenUrlActivity extends Activity {
}
