/*
 * Drives MainActivity under Robolectric against a local ProfileServer that knows only alice and
 * bob. Every screen is opened through start() and recorded, so each test and its teardown can
 * destroy the screens again. Ads and analytics are checked through log lines that their classes
 * write. New dialogs are detected by comparing ShadowAlertDialog.getLatestAlertDialog() with the
 * dialog seen before. Preferences last across starts within one test, which the refill and rating
 * tests depend on.
 */
package co.mivonex.instalovecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import profileserver.ProfileServer;

/**
 * Each test method gets a fresh application, so launch counts and saved usernames start empty in
 * every test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A suffix shared by the market: and https: store addresses, so one constant checks both.
     */
    private static final String STORE = "details?id=co.mivonex.instalovecalc";
    private ProfileServer server;
    /**
     * Holds every controller made by start(), including the ones tests have already closed.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Launch.serve also points both static MainActivity addresses at the new server, which
        // undoes any changes an earlier test made to them.
        server = Launch.serve("alice", "bob");
    }

    @After
    public void stop() {
        server.stop();
        closeScreens();
    }

    /** Closes the started screens, so that no interstitial poll outlives them. */
    private void closeScreens() {
        // Skips screens that were already destroyed, because closeScreens runs inside tests
        // (lookup, launch) as well as in stop().
        for (ActivityController<MainActivity> controller : started)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
    }

    private MainActivity start() {
        // setup() runs create, start and resume and makes the screen visible, so onResume work
        // such as the rating prompt has already run.
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /**
     * Uses a fresh screen, so every lookup also counts as a launch. Returns null when the lookup
     * ended in a dialog instead of the result screen.
     */
    private Intent lookup(String me, String partner) throws Exception {
        MainActivity activity = start();
        Launch.lookup(activity, me, partner);
        // Closed before the started intent is read. The intent is still recorded, and the closed
        // screen's pending work cannot affect the next lookup.
        closeScreens();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Prefix match over every log entry kept so far in the test, whatever its tag. A line logged
     * by an earlier start therefore still counts until ShadowLog.clear().
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.startsWith(text))
                return true;
        return false;
    }

    @Test
    public void startShowsFullScreenMainScreen() {
        MainActivity activity = start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0);
        assertEquals("", ((EditText) activity.findViewById(R.id.instaId)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.friend_insta_id)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.indeterminateBar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.my_img11).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.friend_img11).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txt1).getVisibility());
        // The tag holds the address because the PlusOneButton used here stores the initialize()
        // URL with setTag.
        assertEquals("https://play.google.com/store/apps/" + STORE, activity.findViewById(R.id.plus_one_button).getTag());
        assertTrue(activity.findViewById(R.id.comprable_btn).isShown() && activity.findViewById(R.id.ratebtn).isShown()
                && activity.findViewById(R.id.adView).isShown());
    }

    @Test
    public void lookupShowsPicturesAndOpensResultScreenThatShares() throws Exception {
        MainActivity activity = start();
        // The partner is typed as "@bob", and the partneraccount extra must come back without the
        // "@".
        Launch.lookup(activity, "alice", "@bob");
        assertNotNull(((ImageView) activity.findViewById(R.id.my_img11)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.friend_img11)).getDrawable());
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareStoryActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("alice", result.getStringExtra("usernameaccount"));
        assertEquals("bob", result.getStringExtra("partneraccount"));
        // These are the og:image addresses that the server writes into each profile page.
        assertEquals(server.url() + "alice.png", result.getStringExtra("user1"));
        assertEquals(server.url() + "bob.png", result.getStringExtra("user2"));
        int love = Integer.parseInt(result.getStringExtra("love"));
        int lifespan = Integer.parseInt(result.getStringExtra("lifespan"));
        int babies = Integer.parseInt(result.getStringExtra("babies"));
        // imgname has the form "img_N", for example "img_42", and N is checked to lie in 1 to 73.
        int image = Integer.parseInt(result.getStringExtra("imgname").substring("img_".length()));
        assertTrue(love >= 10 && love <= 100 && image >= 1 && image <= 73);
        // Love values 21 to 30 fall to the last branch along with 61 to 100. For example, love 25
        // is checked against a lifespan of 30 to 80 and 2 to 6 babies.
        if (love <= 20)
            assertTrue(lifespan >= 1 && lifespan <= 2 && babies == 1);
        else if (love > 30 && love <= 60)
            assertTrue(lifespan >= 10 && lifespan <= 40 && babies >= 1 && babies <= 3);
        else
            assertTrue(lifespan >= 30 && lifespan <= 80 && babies >= 2 && babies <= 6);
        // FirebaseAnalytics here logs "name params", so matching the event name as a prefix is
        // enough.
        assertTrue(logged("get_accounts_info_button") && logged("account_information"));

        // Robolectric records the started intent instead of opening it, so the test builds the
        // result screen from that intent itself.
        ShareStoryActivity story = Robolectric.buildActivity(ShareStoryActivity.class, result).setup().get();
        Launch.awaitPictures(story, R.id.user1_img, R.id.user2_img);
        assertEquals("@alice \u2764 @bob", ((TextView) story.findViewById(R.id.names_txt)).getText().toString());
        String text = "Love: " + love + "%\nLifespan: " + lifespan + " years\nBabies: " + babies;
        assertEquals(text, ((TextView) story.findViewById(R.id.result_txt)).getText().toString());
        assertEquals(story.getResources().getIdentifier("img_" + image, "drawable", story.getPackageName()),
                shadowOf(((ImageView) story.findViewById(R.id.result_img)).getDrawable()).getCreatedFromResId());
        story.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(story).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("@alice \u2764 @bob\n" + text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void samePairInEitherOrderGivesSameResultAfterRestart() throws Exception {
        // Each lookup opens a new screen. The four result extras must not depend on which name was
        // typed first.
        Bundle first = lookup("alice", "bob").getExtras();
        Bundle again = lookup("bob", "alice").getExtras();
        for (String key : new String[] {"love", "lifespan", "babies", "imgname"})
            assertEquals(first.getString(key), again.getString(key));
    }

    @Test
    public void nextStartRefillsUsernamesOfSuccessfulLookupOnly() throws Exception {
        // The second lookup fails because carol is unknown, so the next start must show the names
        // from the first lookup.
        lookup("alice", "@bob");
        lookup("alice", "carol");
        MainActivity next = start();
        assertEquals("alice", ((EditText) next.findViewById(R.id.instaId)).getText().toString());
        assertEquals("bob", ((EditText) next.findViewById(R.id.friend_insta_id)).getText().toString());
    }

    @Test
    public void errorDialogs() throws Exception {
        // "@" alone counts as an empty partner name. carol is unknown to the server, which answers
        // 404 for her page.
        String[][] cases = {
                {"", "bob", "Sorry! your username is empty!"},
                {"alice", "@", "Sorry! your partner's username is empty!"},
                {"carol", "bob", "Sorry! your username doesn't exist!"},
                {"alice", "carol", "Sorry! your partner's username doesn't exist!"}};
        for (String[] c : cases) {
            // Null means no result screen was started, so the dialog read below comes from this
            // lookup.
            assertNull(lookup(c[0], c[1]));
            assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Started with no names and stopped at once, so its address no longer answers the
        // connection check.
        ProfileServer gone = new ProfileServer();
        MainActivity.connectionCheckUrl = gone.url();
        gone.stop();
        assertNull(lookup("alice", "bob"));
        assertEquals("check your connection first!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void screenStaysFreeWhileServerIsSilentAndMayBeLeft() throws Exception {
        for (boolean check : new boolean[] {true, false}) {
            MainActivity activity = start();
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // Backlog 1 on loopback: the system accepts the connection, but nothing ever reads it
            // or answers, so the request hangs.
            try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
                // check=true makes the connection check hang. check=false lets the check pass and
                // makes the profile fetch hang.
                MainActivity.connectionCheckUrl = check ? url : server.url();
                MainActivity.profileBaseUrl = check ? server.url() : url;
                Launch.press(activity, "alice", "bob");
                Launch.awaitOutcome(activity, before, 20);
                // The progress bar must show only while the profile fetch waits, not during the
                // connection check.
                assertEquals(!check, activity.findViewById(R.id.indeterminateBar).isShown());
                assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
                // Closed inside the try, so the screen is gone before the socket closes and the
                // hanging request fails.
                closeScreens();
            }
            // After the screen is left, the failing request must open neither a screen nor a
            // dialog.
            assertFalse(Launch.awaitOutcome(activity, before, 40));
        }
    }

    @Test
    public void rateButtonOpensStoreOrWebPage() {
        start().findViewById(R.id.ratebtn).performClick();
        // Robolectric does not check by default whether an intent resolves, so the market: start
        // succeeds and is recorded on the application.
        assertEquals(Uri.parse("market://" + STORE), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        // From here on, an intent that nothing resolves throws ActivityNotFoundException. Only the
        // web address is registered, so the second press falls back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + STORE));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        start().findViewById(R.id.ratebtn).performClick();
        assertEquals(web.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    /** Starts the app the given number of times, leaving the last start open; returns a new dialog, or null. */
    private AlertDialog launch(int times) {
        // Identity comparison with the latest dialog before the starts tells whether any of these
        // starts showed a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int launch = 0; launch < times; launch++) {
            // Only the last start stays open, so earlier screens cannot show dialogs later.
            closeScreens();
            start();
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : latest;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets work posted by the click, such as dismissing the dialog, run before the next
        // launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingPromptFromFifthLaunchUntilDeclined() {
        // Counts 1 to 4 show no prompt and count 5 prompts. Later resets the count, so four more
        // launches stay quiet before the next prompt. After No, thanks, even five launches stay
        // quiet.
        assertNull(launch(4));
        press(launch(1), AlertDialog.BUTTON_NEUTRAL);
        assertNull(launch(4));
        press(launch(1), AlertDialog.BUTTON_NEGATIVE);
        assertNull(launch(5));
    }

    @Test
    public void ratingPromptRateOpensStoreAndStopsAsking() {
        // A fresh application starts counting at zero, so five launches reach the prompt.
        press(launch(5), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://" + STORE), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        assertNull(launch(5));
    }

    @Test
    public void interstitialShowsOnThirdStartAndLogsItsClick() throws Exception {
        for (int start = 1; start <= 4; start++) {
            start();
            // Polls for up to 10 s on the third start and 3.6 s on the others, idling the main
            // looper so the screen's delayed work can run.
            for (int waited = 0; waited < (start == 3 ? 10000 : 3600) && !logged("Interstitial ad shown"); waited += 100) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(start == 3, logged("Interstitial ad shown"));
            if (start == 3) {
                // The dialog's positive button reports an ad click, which the app must log as
                // full_banner_clicked.
                press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
                assertTrue(logged("full_banner_clicked"));
                // Cleared so that the checks for starts 4 and later do not match the third start's
                // entry.
                ShadowLog.clear();
            }
            // Each screen is closed before the next start, so its interstitial wait cannot log
            // under a later start.
            closeScreens();
        }
    }

    @Test
    public void bannerClickIsLogged() {
        // AdView here reports a click on itself to the listener as onAdClicked.
        start().findViewById(R.id.adView).performClick();
        assertTrue(logged("banner_click"));
    }

    @Test
    public void touchOnBackgroundHidesKeyboard() {
        MainActivity activity = start();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View field = activity.findViewById(R.id.instaId);
        imm.showSoftInput(field, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (5, 5) on the layout itself, outside the fields, must close the
        // keyboard opened above.
        activity.findViewById(R.id.main_layout).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
