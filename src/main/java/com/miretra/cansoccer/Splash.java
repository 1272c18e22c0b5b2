package com.miretra.cansoccer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

public class Splash extends Activity {
    private CountDownTimer timer;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splash);
        
        // 3000 ms splash with ticks ignored. finish() runs after the launch, so back from the main
        // screen does not return here. A splash left earlier (back, rotation) cancels it in onDestroy.
        timer = new CountDownTimer(3000, 1000) {
			@Override
			public void onFinish() {
				Intent i = new Intent(Splash.this, SoccerCanada.class);
		        startActivity(i);
		        finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
			
		};
		timer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
