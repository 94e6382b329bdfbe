package co.mivonex.instalovecalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import profileserver.ProfileServer;

/**
 * Starts the app against the profile server, types -Dme and -Dpartner into the two fields,
 * presses the calculate button and prints what the screen then shows. -Dprofiles lists the
 * usernames the server knows (default: the two names).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Points the app at the server, as the launcher and the tests do. */
    static ProfileServer serve(String... names) throws Exception {
        ProfileServer server = new ProfileServer(names);
        MainActivity.profileBaseUrl = server.url();
        MainActivity.connectionCheckUrl = server.url();
        return server;
    }

    /** Waits, boundedly, until the pictures that Glide fetches in the background are shown; tells whether they are. */
    static boolean awaitPictures(Activity activity, int... ids) throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean shown = true;
            for (int id : ids)
                shown &= ((ImageView) activity.findViewById(id)).getDrawable() != null;
            if (shown)
                return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** Types both names and presses the button. */
    static void press(Activity activity, String me, String partner) {
        ((EditText) activity.findViewById(R.id.instaId)).setText(me);
        ((EditText) activity.findViewById(R.id.friend_insta_id)).setText(partner);
        activity.findViewById(R.id.comprable_btn).performClick();
    }

    /**
     * Lets the app's delays pass and its background fetches end, boundedly, until it opens a screen or
     * shows a dialog other than {@code before}; tells whether it did.
     */
    static boolean awaitOutcome(Activity activity, AlertDialog before, int tries) throws InterruptedException {
        for (; tries > 0; tries--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (shadowOf(activity).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != before)
                return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** Types both names, presses the button and waits for the result screen or a dialog, and for the pictures. */
    static void lookup(MainActivity activity, String me, String partner) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        press(activity, me, partner);
        awaitOutcome(activity, before, 400);
        if (activity.findViewById(R.id.txt1).isShown())
            awaitPictures(activity, R.id.my_img11, R.id.friend_img11);
    }

    @Test
    public void run() throws Exception {
        String me = System.getProperty("me", ""), partner = System.getProperty("partner", "");
        ProfileServer server = serve(System.getProperty("profiles", (me + "," + partner).replace("@", "")).split(","));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        lookup(main, me, partner);
        Intent result = shadowOf(main).getNextStartedActivity();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (result == null) {
            System.out.println("Dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
        } else {
            ShareStoryActivity story = Robolectric.buildActivity(ShareStoryActivity.class, result).setup().get();
            boolean pictures = awaitPictures(story, R.id.user1_img, R.id.user2_img);
            System.out.println("Result screen:\n" + ((TextView) story.findViewById(R.id.names_txt)).getText()
                    + "\n" + ((TextView) story.findViewById(R.id.result_txt)).getText()
                    + "\nImage: " + story.getResources().getResourceEntryName(
                            shadowOf(((ImageView) story.findViewById(R.id.result_img)).getDrawable()).getCreatedFromResId())
                    + "\nPictures: " + (pictures ? "shown" : "missing"));
        }
        server.stop();
    }
}
