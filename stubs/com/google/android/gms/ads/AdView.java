// Stand-in for the ad SDK's banner: a plain view that shows where the banner is. It fetches
// nothing; a click on it is reported to the listener as an ad click.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAdClicked();
            }
        });
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Banner ad loaded");
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }
}
