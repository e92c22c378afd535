package com.valtavo;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.SearchCountdownTimer;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.alvaza.vpn.R;

/** Shown once a server answers: searches until SearchCountdownTimer ends, then shows it found. */
public class MidActivity extends AppCompatActivity {
    public LottieAnimationView searchAnimation;
    public LinearLayout searchLayout;
    public TextView foundText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mid);
        searchAnimation = findViewById(R.id.searchAnimation);
        searchLayout = findViewById(R.id.searchLayout);
        foundText = findViewById(R.id.foundText);
        searchAnimation.setAnimation("search2.json");
        // Without INFINITE, playAnimation would run the search animation once and then stop.
        searchAnimation.setRepeatCount(LottieDrawable.INFINITE);
        searchAnimation.playAnimation();
        // Kept hidden until SearchCountdownTimer shows it. V2RayConnectTest expects it still GONE
        // 14 s after setup and VISIBLE by 16 s, or within a second once an ad is ready.
        searchLayout.setVisibility(View.GONE);
        new SearchCountdownTimer(this).start();
    }
}
