// Stand-in for the toolkit feedback helper (outside library, not served by any registry): composes a feedback mail to the set address.
package com.toolkit.core.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class FeedbackHelper {
    private static String appName = "";
    private static String email = "";

    private FeedbackHelper() {
    }

    public static void setAppName(String name) {
        appName = name == null ? "" : name;
    }

    public static void setEmail(String address) {
        email = address == null ? "" : address;
    }

    /** Opens the mail app with the address, a subject naming the app and the device in the body. */
    public static void send(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + appName + " / Android " + Build.VERSION.RELEASE + " / " + Build.MODEL);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No mail app: nothing to open.
        }
    }
}
