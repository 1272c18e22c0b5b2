package com.miretra.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.GregorianCalendar;

/**
 * The date picker's type (Matches holds one and hides it once a day is chosen) and the callback
 * through which a clicked day is reported. Nothing creates a picker, so it draws nothing itself.
 */
public class CalendarView extends View {

	public interface CalendarCallback {
		void onDateClicked(GregorianCalendar dateSelected);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
