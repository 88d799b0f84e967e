/*
 * Wraps one Google Analytics tracker for a tracking id and gates screen views and exception
 * reports on a local opt-in flag that mirrors the library's app-wide opt-out. Periodic dispatch is
 * turned off, so queued hits go out when dispatch() is called. Custom dimensions and events go
 * through the same tracker without checking the flag.
 */
package com.selrato.common.net;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selrato.common.Utils;
import com.selrato.common.util.MyDebugUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MyGoogleAnalytics {

	protected GoogleAnalytics mGaInstance;
	protected Tracker mGaTracker;
	protected boolean mEnabled = false;
	protected String mTrackId;

	public MyGoogleAnalytics(Context context,String trackId) {
		// Opts in only when the default locale equals Locale.JAPAN and the app is not a debug
		// build; otherwise analytics starts opted out.
		this(context,trackId,
			Locale.JAPAN.equals(Locale.getDefault()) &&
			!MyDebugUtils.isDebug(context));
	}

	public MyGoogleAnalytics(Context context, String trackId, boolean optIn) {
		mTrackId = trackId;
		MyDebugUtils.assertTrue(StringUtils.isNotEmpty(mTrackId));
		mGaInstance = GoogleAnalytics.getInstance(context);
		if(MyDebugUtils.isDebug(context)) {
			mGaInstance.getLogger().setLogLevel(0);
		}
		// A negative dispatch period turns off periodic sending, so hits wait until dispatch()
		// calls dispatchLocalHits.
		mGaInstance.setLocalDispatchPeriod(-1);
		mGaTracker = mGaInstance.newTracker(mTrackId);
		// Setting mEnabled to the opposite value makes setOptIn see a change, so setAppOptOut is
		// always called once during construction.
		mEnabled = !optIn;
		setOptIn(optIn);
	}

	public boolean hasOptIn() {
		return mEnabled;
	}
	public void setOptIn(boolean optIn) {
		// setAppOptOut is only called when the flag actually changes.
		if(mEnabled != optIn) {
			mGaInstance.setAppOptOut(!optIn);
		}
		mEnabled = optIn;
	}

	// アクティビティ開始時に呼び出し
	public void sendView(String activityName) {
		if (mEnabled) {
			mGaTracker.setScreenName(activityName);
			mGaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	// アプリでの例外ログを送信
	public void sendException(String msg, Throwable ex, boolean isFatal) {
		if (mEnabled) {
			// The description is msg, a colon, then the stack frames joined with newlines, or
			// "null" when ex is null; for msg "load" and a null ex it is "load:null".
			mGaTracker.send(new HitBuilders.ExceptionBuilder()
					.setDescription(msg + ":" + (ex == null ?
							"null" :
							Utils.join("\n", ex.getStackTrace())))
					.setFatal(isFatal)
					.build());
		}
	}

	public void setCustomDimension(int index, String value) {
		mGaTracker.send(new HitBuilders.AppViewBuilder()
				.setCustomDimension(index, value)
				.build());
	}
    public void setCustomDimension(String category, int index, String value) {
        // The screen name stays set on the tracker, so later hits carry this category as well.
        mGaTracker.setScreenName(category);
        setCustomDimension(index,value);
    }


	/**
	 * イベントを送信する。
	 *
	 * @param category
	 *            ：イベントの種類
	 * @param action
	 *            ：イベントの対象
	 * @param value
	 *            ：値
	 */
	public void sendEvent(String category, String action, String label, Long value) {
		// setValue takes a long, so a null value throws when it is unboxed.
		mGaTracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}

    public void dispatch() {
        mGaInstance.dispatchLocalHits();
    }
}
