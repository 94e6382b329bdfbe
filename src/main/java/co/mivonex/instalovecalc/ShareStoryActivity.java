/*
 * Builds the result screen only from string extras of the starting intent: two picture addresses,
 * two usernames, the love, lifespan and babies figures, and a drawable name. The share button
 * sends the same names and result text as plain text through a chooser.
 */
package co.mivonex.instalovecalc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Shows the result that MainActivity computed for the two usernames and shares it as text.
 */
public class ShareStoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_story);
        Intent data = getIntent();
        // Glide loads in the background, so the circle-cropped pictures appear some time after
        // onCreate returns.
        Glide.with(this).load(data.getStringExtra("user1")).apply(RequestOptions.circleCropTransform()).into((ImageView) findViewById(R.id.user1_img));
        Glide.with(this).load(data.getStringExtra("user2")).apply(RequestOptions.circleCropTransform()).into((ImageView) findViewById(R.id.user2_img));
        // For usernames alice and bob this reads "@alice ❤ @bob". An extra that is missing is
        // concatenated as "null".
        final String names = "@" + data.getStringExtra("usernameaccount") + " \u2764 @" + data.getStringExtra("partneraccount");
        // The figures are used as given. For example, love "57" gives "Love: 57%".
        final String result = "Love: " + data.getStringExtra("love") + "%\nLifespan: " + data.getStringExtra("lifespan")
                + " years\nBabies: " + data.getStringExtra("babies");
        ((TextView) findViewById(R.id.names_txt)).setText(names);
        ((TextView) findViewById(R.id.result_txt)).setText(result);
        ((ImageView) findViewById(R.id.result_img)).setImageResource(
                getResources().getIdentifier(data.getStringExtra("imgname"), "drawable", getPackageName()));
        // names and result are the final strings shown above, so the shared text always matches
        // the screen.
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, names + "\n" + result);
                // The chooser carries the ACTION_SEND intent as its EXTRA_INTENT, which is where
                // the test reads it from.
                startActivity(Intent.createChooser(send, "Share your result"));
            }
        });
    }
}
