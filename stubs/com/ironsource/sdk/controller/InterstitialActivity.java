// Stand-in for the IronSource mediation SDK's interstitial screen (outside library, not served by any registry): the placeholder ad screen of ControllerActivity.
package com.ironsource.sdk.controller;

public class InterstitialActivity extends ControllerActivity {
}
