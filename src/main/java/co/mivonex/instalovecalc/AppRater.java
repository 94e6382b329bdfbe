/*
 * Keeps a launch counter and an opt-out flag in the private "AppRater" preferences. Each rateIfDue
 * call adds one to the counter, and once the counter reaches five it shows a three-button dialog
 * on every call. The buttons write back to those same preferences. Rate and No, thanks set the
 * flag, so later calls return before counting. Later zeroes the counter, so the prompt comes back
 * five calls later.
 */
package co.mivonex.instalovecalc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, from the fifth on, asks the user to rate the app until the user
 * has rated it or declined.
 */
public class AppRater {
    /**
     * Compared with the count after the increment, so calls 1 to 4 return early and the fifth call
     * is the first to prompt.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    public static void rateIfDue(final Context context) {
        // The button listeners capture this object, so their writes land in the same file that is
        // read here.
        final SharedPreferences prefs = context.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
        // Once the flag is set, the counter is no longer updated.
        if (prefs.getBoolean("dontshowagain", false))
            return;
        int launchCount = prefs.getInt("launch_count", 0) + 1;
        // apply() writes in the background but updates the in-memory value at once, so the next
        // call already reads the new count.
        prefs.edit().putInt("launch_count", launchCount).apply();
        if (launchCount < LAUNCHES_UNTIL_PROMPT)
            return;
        // Closing the dialog without a button changes nothing, so at a count of 6 the dialog shows
        // again.
        new AlertDialog.Builder(context)
                .setTitle("Rate Insta Love Calculator")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Written before either start attempt, so the prompt stops even if no
                        // store page opens.
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.mivonex.instalovecalc")));
                        } catch (ActivityNotFoundException anfe) {
                            // Reached when no activity handles the market: scheme.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.mivonex.instalovecalc")));
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the +1 at the top, the counts go 1 to 4 without a prompt, and the
                        // fifth call after this one prompts again.
                        prefs.edit().putInt("launch_count", 0).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
