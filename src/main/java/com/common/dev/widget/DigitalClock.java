/*
 * Text view that shows the current time as HH:mm. While attached, it reschedules its own update at
 * each whole second of uptime, and on detach it cancels all pending updates.
 */
package com.common.dev.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.common.dev.autofitviews.TextView;
import com.common.dev.time.Clock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DigitalClock extends TextView {

	private Handler handler = new Handler();

	Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			long currentTime = Clock.now(getContext());

			Date date = new Date(currentTime);

			String currentTimeString = new SimpleDateFormat("HH:mm",
					Locale.CHINA).format(date);
			setText(currentTimeString);
			invalidate();
			long uptime = SystemClock.uptimeMillis();
			// Rounds up to the next whole second: uptime 12,345 gives 12,345 + 655 = 13,000, and
			// exactly 13,000 gives 14,000.
			long next = uptime + (1000 - uptime % 1000);
			handler.postAtTime(updateTask, next);
		}
	};

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler.post(updateTask);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes every pending post on this handler, so the loop stops until the next attach.
		handler.removeCallbacksAndMessages(null);
	}
}
