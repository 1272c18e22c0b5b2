package com.miretra.api;

import android.os.CountDownTimer;

/**
 * A countdown timer whose onTick may call cancel() to stop it: android.os.CountDownTimer checks
 * for a cancel made during onTick before each further tick (API 21 and later).
 */
public abstract class FQ_CountDownTimer extends CountDownTimer {
	public FQ_CountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
