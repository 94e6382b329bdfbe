/*
 * Runs a two-username match screen. After a reachability check, it fetches both profile pages with
 * Jsoup, reads each page's og:image address, shows the two pictures with Glide and then opens
 * ShareStoryActivity with a love score, lifespan, baby count and image name. Those numbers are
 * random on the first lookup of a pair and afterwards come from a map stored as JSON in shared
 * preferences, so the same pair in either order gets the same result. Network work runs in
 * PageFetchTask or a plain thread, and results reach the UI thread through a Handler that re-runs
 * the same Runnable. Banner and interstitial ads reload from their listeners, onStart counts
 * starts to decide when a scheduled poll may show the interstitial, and onStop shuts that poll
 * down.
 */
package co.mivonex.instalovecalc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.plus.PlusOneButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    EditText myInstaAccountId;
    EditText friendInstaAccountId;
    Button calculateBtn;
    ImageView usr1_img;
    ImageView usr2_img;
    ImageButton rateBtn;
    PlusOneButton mPlusOneButton;
    /**
     * Both point at the same MyPrefers file: userPrefs keeps the last two usernames under
     * savedUser and savedUser2, and launchCountPrefs keeps showFullbanner_count. The cached
     * results live in a separate MyVariables file.
     */
    public static SharedPreferences userPrefs, launchCountPrefs;
    /**
     * Hold the og:image addresses of the two profiles. The fetch thread rewrites them in place,
     * and the UI thread reads them only after that thread has posted back, then passes them on as
     * the user1 and user2 extras.
     */
    final StringBuilder my_img_content = new StringBuilder("");
    final StringBuilder friend_img_content = new StringBuilder("");
    /**
     * Start counter read from preferences and written back in onStart; it is 1 on the very first
     * start.
     */
    public static int showFullbanner_count;
    private InterstitialAd mInterstitialAd;
    /**
     * Results keyed by "user partner". The map starts empty and is replaced by loadMap only when a
     * saved username already exists; otherwise the first new result overwrites the stored JSON
     * with whatever this map then holds.
     */
    public Map<String, String> calculated_map;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True from an odd-numbered start of 3 or more until the interstitial is shown or the activity
     * stops, so the poll shows the ad at most once per start.
     */
    private boolean interstitial_pending;
    private AdView mAdView;
    /**
     * Single-thread poller created in onStart and shut down and nulled in onStop. The null check
     * in onStart keeps a second poller from being created.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Settings: where the profile pages and the connection check are fetched from.
     */
    public static String profileBaseUrl = "https://www.instagram.com/";
    /**
     * Fetched only to see whether any document comes back, using the plain user agent Mozilla.
     */
    public static String connectionCheckUrl = "https://www.google.com";

    /**
     * Serialises the whole map into one JSON object and stores it as a string under My_map,
     * replacing the previous value. commit writes synchronously, so the calling thread waits until
     * the file is written.
     */
    private void saveMap(Map<String, String> inputMap) {
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        if (pSharedPref != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();
        }
    }

    /**
     * Reverses saveMap. A missing key reads as "{}" and gives an empty map. A value that is not a
     * JSON string throws in the cast; the exception is caught and printed, so the returned map
     * then holds only the entries read before it. The result is never null.
     */
    private Map<String,String> loadMap() {
        Map<String,String> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = getApplicationContext().getSharedPreferences("MyVariables", Context.MODE_PRIVATE);
        try {
            if (pSharedPref != null) {
                String jsonString = pSharedPref.getString("My_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputMap;
    }

    /**
     * Blocks the calling thread while each page is fetched in turn through PageFetchTask and
     * get(), which is why calculate calls it from its own Thread. It returns "ok" after storing
     * both og:image contents, "doc1" if the first page fails and "doc2" if the second does.
     * Example: if the first page answers with an error status, Jsoup throws, fetchDocument returns
     * null and the caller sees "doc1".
     */
    public String fetchImageUrls(String aId, String bId) {
        String aUrl = profileBaseUrl+aId;
        String bUrl = profileBaseUrl+bId;
        // Tracks which page is being fetched, so the catch below reports the right one.
        String failed = "doc1";
        try {
            String args1[]= {aUrl,"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2227.1 Safari/537.36"};
            Document doc1 = new PageFetchTask().execute(args1).get();
            if(doc1 == null)
                return "doc1";
            failed = "doc2";
            String args2[]= {bUrl,"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2227.1 Safari/537.36"};
            Document doc2 = new PageFetchTask().execute(args2).get();
            if(doc2 == null)
                return "doc2";
            // attr returns the content of the first matching meta tag, or an empty string when
            // none matches. A page without og:image therefore still yields "ok", with an empty
            // address.
            Elements img1 = doc1.select("meta[property*='og:image']");
            // Cleared before appending so a second lookup does not add onto the previous address.
            my_img_content.setLength(0);
            my_img_content.append(img1.attr("content"));
            Elements img2 = doc2.select("meta[property*='og:image']");
            friend_img_content.setLength(0);
            friend_img_content.append(img2.attr("content"));
            System.out.println("gf");
        }
        catch(Exception e) {
            e.printStackTrace();
            return failed;
        }
        return "ok";
    }

    /**
     * Builds a fresh interstitial and starts loading it. onCreate later replaces mInterstitialAd
     * with another instance that has its own listener.
     */
    public void loadAd(){
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Hides the status and navigation bars and lets the layout extend under them. With plain
     * SYSTEM_UI_FLAG_IMMERSIVE, a swipe brings the bars back and clears these flags, so the method
     * is called again on start, on click and around dialogs.
     */
    public void setImmersive()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Locks touch input and shows the progress bar, then after one second runs a Runnable that
     * works in two passes. The first pass validates the names and starts a background fetch. The
     * second, posted back by that fetch, shows the pictures, picks or reuses the result and opens
     * ShareStoryActivity three seconds later. Every early exit clears FLAG_NOT_TOUCHABLE again;
     * the success path leaves it set, and onStart clears it when the user returns.
     */
    public void calculate(){
        setImmersive();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        final Handler handler = new Handler();
        final View indeterminate = findViewById(R.id.indeterminateBar);
        indeterminate.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            // Set by the background fetch of the profile pages, which then runs this again.
            String imgResult;

            @Override
            public void run() {
                if(isDestroyed())
                    return;
                String str1, str2;
                str1 = myInstaAccountId.getText().toString();
                str2 = friendInstaAccountId.getText().toString();
                Bundle eve = new Bundle();
                eve.putString("username", str1);
                eve.putString("partner", str2);
                // Logs only on the first pass, so each button press is counted once.
                if(imgResult == null)
                    mFirebaseAnalytics.logEvent("get_accounts_info_button", eve);
                // A leading @ is dropped, so "@name" and "name" fetch the same page and share one
                // cache key.
                if(str1.startsWith("@"))
                    str1 = str1.substring(1);
                if(str2.startsWith("@"))
                    str2 = str2.substring(1);
                // Checked after stripping, so an input of just "@" counts as empty.
                if(str1.equals("") || str2.equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage((str1.equals("") ? "Sorry! your username is empty!" : "Sorry! your partner's username is empty!"));
                    builder.setNeutralButton("OK", null);
                    Log.d("tag", "Showing alert dialog: Sorry! username empty");
                    findViewById(R.id.indeterminateBar).setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    builder.create().show();
                    return;
                }
                final String aId, bId, loveResult;
                aId = str1;
                bId = str2;
                // First pass: the fetch runs off the UI thread, and handler, created on the UI
                // thread, re-runs this same Runnable there once imgResult is set. This pass
                // returns so nothing below runs twice.
                if(imgResult == null) {
                    final Runnable lookup = this;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            imgResult = fetchImageUrls(aId, bId);
                            handler.post(lookup);
                        }
                    }).start();
                    return;
                }
                // "doc1" blames the user's name; any other failure blames the partner's.
                if(!imgResult.equals("ok")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage((imgResult.equals("doc1") ? "Sorry! your username doesn't exist!" : "Sorry! your partner's username doesn't exist!"));
                    builder.setNeutralButton("OK", null);
                    Log.d("tag", "Showing alert dialog: Sorry! username incorrect");
                    findViewById(R.id.indeterminateBar).setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    builder.create().show();
                    return;
                }

                // Saved so that onCreate can refill both fields and reload the cache on the next
                // launch.
                SharedPreferences.Editor editor = userPrefs.edit();
                editor.putString("savedUser", aId);
                editor.putString("savedUser2", bId);
                editor.apply();
                Glide.with(MainActivity.this).load(my_img_content.toString()).apply(RequestOptions.circleCropTransform()).into(usr1_img);
                Glide.with(MainActivity.this).load(friend_img_content.toString()).apply(RequestOptions.circleCropTransform()).into(usr2_img);
                usr1_img.setVisibility(View.VISIBLE);
                usr2_img.setVisibility(View.VISIBLE);
                findViewById(R.id.txt1).setVisibility(View.VISIBLE);
                // Hidden briefly and shown again below for the wait before ShareStoryActivity
                // opens.
                findViewById(R.id.indeterminateBar).setVisibility(View.INVISIBLE);
                Random rand;
                int love = 0;
                int lifeSpan = 0;
                int babies = 0;
                String imgName = "";
                // The pair is looked up in both orders, so "a b" and "b a" share one result. New
                // results are stored only under the first order.
                String key1 = aId + " " + bId;
                String key2 = bId + " " + aId;
                // Cached entries are stored as "love lifespan babies imageName"
                if(!calculated_map.isEmpty()) {
                    // A hit is split on spaces into its four fields. If both keys exist, the
                    // first-order key wins.
                    String presentLoveResultFromCache1 = calculated_map.get(key1);
                    String presentLoveResultFromCache2 = calculated_map.get(key2);
                    if (presentLoveResultFromCache1 != null || presentLoveResultFromCache2 != null) {
                        if (presentLoveResultFromCache1 != null) {
                            String[] loveFeatures = presentLoveResultFromCache1.split(" ");
                            love = Integer.valueOf(loveFeatures[0]);
                            lifeSpan = Integer.valueOf(loveFeatures[1]);
                            babies = Integer.valueOf(loveFeatures[2]);
                            imgName = loveFeatures[3];
                        }
                        else {
                            String[] loveFeatures = presentLoveResultFromCache2.split(" ");
                            love = Integer.valueOf(loveFeatures[0]);
                            lifeSpan = Integer.valueOf(loveFeatures[1]);
                            babies = Integer.valueOf(loveFeatures[2]);
                            imgName = loveFeatures[3];
                        }
                    }
                    else {
                        // love is 10 to 100. A love of 20 or less gives a 1 or 2 year lifespan and
                        // one baby. A love of 31 to 60 gives 10 to 40 years and 1 to 3 babies.
                        // Anything else, 21 to 30 included, gives 30 to 80 years and 2 to 6
                        // babies. Example: love 45, lifespan 25, babies 2 and image 7 are stored
                        // as "45 25 2 img_7".
                        rand = new Random();
                        love = rand.nextInt(91) + 10;
                        if (love <= 20) {
                            lifeSpan = rand.nextInt(2) + 1;
                            babies = 1;
                        } else if (love > 30 && love <= 60) {
                            lifeSpan = rand.nextInt(31) + 10;
                            babies = rand.nextInt(3) + 1;
                        } else {
                            lifeSpan = rand.nextInt(51) + 30;
                            babies = rand.nextInt(5) + 2;
                        }
                        // Image number 1 to 73, named img_1 to img_73.
                        int imgInt = rand.nextInt(73) + 1;
                        imgName = "img_" + imgInt;
                        StringBuilder sb = new StringBuilder();
                        sb.append(love).append(" ").append(lifeSpan).append(" ").append(babies).append(" ").append(imgName);
                        loveResult = sb.toString();
                        calculated_map.put(key1, loveResult);
                        // Stored straight away, so the same pair gives the same numbers after a
                        // restart.
                        saveMap(calculated_map);
                    }
                }
                else{
                    // Same draw and store as the cache-miss branch above, used when the map holds
                    // nothing yet.
                    rand = new Random();
                    love = rand.nextInt(91) + 10;
                    if (love <= 20) {
                        lifeSpan = rand.nextInt(2) + 1;
                        babies = 1;
                    } else if (love > 30 && love <= 60) {
                        lifeSpan = rand.nextInt(31) + 10;
                        babies = rand.nextInt(3) + 1;
                    } else {
                        lifeSpan = rand.nextInt(51) + 30;
                        babies = rand.nextInt(5) + 2;
                    }
                    int imgInt = rand.nextInt(73) + 1;
                    imgName = "img_" + imgInt;
                    StringBuilder sb = new StringBuilder();
                    sb.append(love).append(" ").append(lifeSpan).append(" ").append(babies).append(" ").append(imgName);
                    loveResult = sb.toString();
                    calculated_map.put(key1, loveResult);
                    saveMap(calculated_map);
                }
                findViewById(R.id.indeterminateBar).setVisibility(View.VISIBLE);
                // Copied into final locals so the delayed Runnable can capture them.
                final int loveF = love;
                final int lifeF = lifeSpan;
                final int babiesF = babies;
                final String imgF= imgName;
                final Handler handler2 = new Handler();
                // Runs three seconds later on the UI thread, where handler2 was created, and
                // passes every value as a string extra.
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the fields again and repeats the @ stripping, so the extras carry
                        // the names the lookup used as long as the text has not changed.
                        String accountId = myInstaAccountId.getText().toString();
                        String friendAccountId = friendInstaAccountId.getText().toString();
                        if(accountId.startsWith("@"))
                            accountId = accountId.substring(1);
                        if(friendAccountId.startsWith("@"))
                            friendAccountId = friendAccountId.substring(1);
                        Intent intent = new Intent(MainActivity.this, ShareStoryActivity.class);
                        intent.putExtra("user1", my_img_content.toString());
                        intent.putExtra("user2", friend_img_content.toString());
                        intent.putExtra("love", "" + loveF);
                        intent.putExtra("lifespan", "" + lifeF);
                        intent.putExtra("babies", "" + babiesF);
                        intent.putExtra("imgname", imgF);
                        intent.putExtra("usernameaccount", accountId);
                        intent.putExtra("partneraccount", friendAccountId);
                        Bundle event = new Bundle();
                        event.putString("usernameaccount", accountId);
                        event.putString("partneraccount", friendAccountId);
                        event.putString("love", "" + loveF);
                        event.putString("lifespan", "" + lifeF);
                        event.putString("babies", "" + babiesF);
                        event.putString("imagename", imgF);
                        // Logged just before the activity starts, with the same values as the
                        // extras.
                        mFirebaseAnalytics.logEvent("account_information", event);
                        startActivity(intent);
                    }
                }, 3000);
            }
        }, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setImmersive();
        loadAd();
        mPlusOneButton = findViewById(R.id.plus_one_button);
        AppRater.rateIfDue(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Requests a new banner right away after a failed load, and again whenever the ad is
        // opened or closed.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdClicked() {
                Bundle eve = new Bundle();
                eve.putString("banner", "click");
                mFirebaseAnalytics.logEvent("banner_click", eve);
            }

            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

            @Override
            public void onAdOpened() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        });
        // Replaces the interstitial created by loadAd above; only this instance has a listener. It
        // reloads on failure, click, open and close, so a new ad is requested as soon as one is
        // shown.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdClicked() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Bundle eve = new Bundle();
                eve.putString("fullbanner", "click");
                mFirebaseAnalytics.logEvent("full_banner_clicked", eve);
            }

            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        myInstaAccountId = findViewById(R.id.instaId);
        friendInstaAccountId = findViewById(R.id.friend_insta_id);
        calculateBtn = findViewById(R.id.comprable_btn);
        // Stays empty until a saved username exists; see loadMap.
        calculated_map = new HashMap<>();
        usr1_img = findViewById(R.id.my_img11);
        usr2_img = findViewById(R.id.friend_img11);
        rateBtn = findViewById(R.id.ratebtn);
        userPrefs = getSharedPreferences("MyPrefers", Context.MODE_PRIVATE);
        // The cache is restored only when a previous lookup saved a username, since both are
        // written during the same pass.
        if(userPrefs.contains("savedUser")) {
            String usernameId = userPrefs.getString("savedUser", null);
            String friendusernameId = userPrefs.getString("savedUser2", null);
            myInstaAccountId.setText(usernameId);
            friendInstaAccountId.setText(friendusernameId);
            calculated_map = loadMap();
        }

        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme opens the store app. If nothing handles it, the
                    // ActivityNotFoundException falls back to the web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.mivonex.instalovecalc")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=co.mivonex.instalovecalc")));
                }
            }
        });

        // Touching the background hides the soft keyboard, and returning true consumes the touch.
        findViewById(R.id.main_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });

        // Starts the lookup only after the check fetch finishes. onPostExecute runs on the UI
        // thread and calls calculate when a document came back.
        calculateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImmersive();
                try {
                    // Connectivity check before looking up the accounts
                    String args[]= {connectionCheckUrl,"Mozilla"};
                    new PageFetchTask() {
                        @Override
                        protected void onPostExecute(Document doc) {
                            // The check can finish after the activity is gone, so the dialog and
                            // the lookup are skipped once it has been destroyed.
                            if(isDestroyed())
                                return;
                            // Only a null result counts as offline.
                            if(doc == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setMessage("check your connection first!");
                                builder.setNeutralButton("OK", null);
                                Log.d("tag", "Showing alert dialog: No internet");
                                builder.create().show();
                                setImmersive();
                            }
                            else
                                calculate();
                        }
                    }.execute(args);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets up the +1 button with the store page address each time the activity resumes,
        // passing 0 as the request code.
        mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=co.mivonex.instalovecalc", 0);
    }

    @Override
    protected void onStart() {
        // Resets the screen each time the activity becomes visible, including on the return from
        // ShareStoryActivity: touches are allowed again, and the progress bar and both pictures
        // are hidden.
        super.onStart();
        setImmersive();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.indeterminateBar).setVisibility(View.GONE);
        usr1_img.setVisibility(View.INVISIBLE);
        usr2_img.setVisibility(View.INVISIBLE);
        findViewById(R.id.txt1).setVisibility(View.INVISIBLE);
        launchCountPrefs = getSharedPreferences("MyPrefers", Context.MODE_PRIVATE);
        showFullbanner_count = launchCountPrefs.getInt("showFullbanner_count", 0);
        // Counted on every start, not just on launches, so coming back from ShareStoryActivity
        // also counts.
        showFullbanner_count++;
        SharedPreferences.Editor editor = launchCountPrefs.edit();
        editor.putInt("showFullbanner_count", showFullbanner_count);
        editor.apply();
        // From the third start on, every other start polls until the interstitial is ready
        if(showFullbanner_count >= 3 && showFullbanner_count%2 == 1) {
            interstitial_pending = true;
            if(scheduler == null) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
                // First check after 3 seconds, then every 3 seconds. Each check moves to the UI
                // thread, since the ad's methods are called on the main thread. After the ad is
                // shown, the poll keeps running without effect until onStop.
                scheduler.scheduleAtFixedRate
                        (new Runnable() {
                             public void run() {
                                 Log.i("hello", "world");
                                 runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (mInterstitialAd.isLoaded() && interstitial_pending) {
                                             interstitial_pending = false;
                                             mInterstitialAd.show();
                                         } else {
                                             Log.d("TAG", " Interstitial not loaded");
                                         }
                                     }
                                 });
                             }
                         }, 3, 3, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the poll and clears the flag, so an ad that finishes loading later is not shown
        // while the activity is off screen. The next qualifying onStart creates a new poller.
        if(scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
            interstitial_pending = false;
        }
    }

    /**
     * Runs one Jsoup GET on AsyncTask's background thread, with params[0] as the address and
     * params[1] as the user agent. Any IOException, which in Jsoup includes an error HTTP status,
     * is printed and turned into a null Document, which every caller treats as failure.
     */
    private class PageFetchTask extends AsyncTask<String, Void, Document> {
        protected Document fetchDocument(String... pages) {
            try {
                return Jsoup.connect(pages[0]).userAgent(pages[1]).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Document doInBackground(String... params) {
            return fetchDocument(params);
        }
    }
}
