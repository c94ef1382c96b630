/*
 * Shared helpers for the free and PRO builds. MODE_PRO turns the upsell off, and the static
 * counter and limit are shared by the activity's polling and the tests, which also set them.
 * showOnlyInPRO and startPixelFilterApp both fall back on storeIntent, which builds a store-page
 * intent for a package name.
 */
package com.quadanex.ambilight.business.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.quadanex.ambilight.R;

public class Utilities {

    /**
     * This is the free version: playback stops every maxForDialogPRO minutes.
     */
    public static final boolean MODE_PRO = false;

    /**
     * Ticks of the activity's polling thread, about one a second, since the last stop.
     */
    public static Integer countForDialogPRO = 0;

    /**
     * The free version's limit in minutes.
     */
    public static int maxForDialogPRO = 5;

    /**
     * These package names serve twice: to look up an installed app and to build its store link.
     */
    private static final String PACKAGE_PRO = "com.quadanex.ambilightpro";

    private static final String PACKAGE_PIXEL_FILTER = "com.quadanex.pixelfilter";

    /**
     * Shows the full offer dialog rather than the reminder toast.
     */
    public static void showOnlyInPRO(Activity activity) {
        showOnlyInPRO(activity, false);
    }

    /**
     * true shows a short reminder of the limit, false the dialog that offers the PRO version.
     */
    public static void showOnlyInPRO(final Activity activity, boolean onlyReminder) {
        // With MODE_PRO true, neither the toast nor the dialog appears, whichever one is asked
        // for.
        if (MODE_PRO) {
            return;
        }
        if (onlyReminder) {
            Toast.makeText(activity, "The free version stops every " + maxForDialogPRO + " minutes. The PRO version has no limit.", Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.TitleBuyDialog)
                    .setIcon(R.drawable.icon_ambilightpro)
                    .setMessage(R.string.QuadaNex_Company_need_to_finance)
                    .setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the PRO package's store page. The dialog closes by itself
                            // after any button, so Cancel, which has no listener, only closes it.
                            activity.startActivity(storeIntent(PACKAGE_PRO));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Starts the pixel-filter app, or opens its store page when it is not installed.
     */
    public static void startPixelFilterApp(Context context) {
        // Gives null when the package is not installed or has no launcher activity, and only then
        // is the store page opened instead.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_PIXEL_FILTER);
        if (intent == null) {
            intent = storeIntent(PACKAGE_PIXEL_FILTER);
        }
        // The caller hands in a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Intent storeIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
