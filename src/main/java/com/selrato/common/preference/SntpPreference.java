/*
 * Holds an NTP host name in an EditTextPreference and adds a Sync button, taken from the widget
 * layout, that measures the device clock's offset against that host. The host starts as a
 * per-country default from countryHosts, falling back to pool.ntp.org. onCreateView replaces it
 * with the persisted value, and the edit dialog or setNtpHost can change it later; each change
 * refreshes the summary. Sync disables the button and runs NtpSyncTask in the background. The task
 * reports to syncListener on the worker thread and to offsetListener on the UI thread, then posts
 * message 1 to the handler, which re-enables the button ten seconds later.
 */
package com.selrato.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selrato.common.R;
import com.selrato.common.data.MyMap;
import com.selrato.common.net.SntpClient;
import com.selrato.common.util.LogUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class SntpPreference extends EditTextPreference {
	static final String nullKey = null;
	/**
	 * Keys are country codes from Locale.getCountry(), matched against the locale's country in
	 * getDefaultNtpHost.
	 */
	private static final Map<String, String> countryHosts = new MyMap<String, String>(
			Locale.JAPAN.getCountry(),		"ntp.nict.jp",
			Locale.US.getCountry(),			"time.nist.gov",
			Locale.CHINA.getCountry(),		"time.edu.cn",
			Locale.KOREA.getCountry(),		"time.nuri.net",
			Locale.FRANCE.getCountry(),		"europe.pool.ntp.org",
			Locale.GERMAN.getCountry(),		"europe.pool.ntp.org",
			Locale.UK.getCountry(),			"uk.pool.ntp.org"
		);

	OnObtainOffset offsetListener;
	long timeOffset = 0;
	long syncedOffset = 0;
	Button syncButton;
	/**
	 * Message 1 is the only message that re-enables the Sync button; every other message code is
	 * ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 1: syncButton.setEnabled(true); break;
			default:
			}
		}
	};


	public void setOnObtainOffsetListener(final OnObtainOffset listener) {
		this.offsetListener = listener;
	}

	public interface OnObtainOffset {
		public void onObtainOffset(boolean success, Long offset);
	}


	public SntpPreference(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		timeOffset = -1;
		setWidgetLayoutResource(R.layout.preference_with_button);
	}

	public SntpPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		timeOffset = -1;
		setWidgetLayoutResource(R.layout.preference_with_button);
	}

	public SntpPreference(final Context context) {
		super(context);
		timeOffset = -1;
		setWidgetLayoutResource(R.layout.preference_with_button);
	}

	/** ロケールに対応したNTPサーバーを取得する */
	public static String getDefaultNtpHost(final Locale locale) {
		final String host = countryHosts.get(locale.getCountry());
		// A locale whose country is not in the map, for example Locale.ITALY with "IT", gets
		// pool.ntp.org.
		return (host == null) ? "pool.ntp.org" : host;
	}
	// NTPサーバーのホスト名
	private String ntpHost;
	{
		// The instance initializer runs for every constructor, so ntpHost has a locale default
		// before any persisted value is loaded.
		ntpHost = SntpPreference.getDefaultNtpHost(Locale.getDefault());
	}
	LinearLayout layout;


	public void setNtpHost(final String host) {
		ntpHost = host;
		// initSummary runs before the write, so a null or empty host is first replaced by the
		// locale default and that default is what gets persisted.
		initSummary();
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getKey(), ntpHost);
		editor.commit();

	}


	@Override
	protected View onCreateView(final ViewGroup parent) {
		final View view = super.onCreateView(parent);
		layout = (LinearLayout) view;
		final SharedPreferences share = getSharedPreferences();
		// The stored host wins; the locale default from the initializer is used only when the key
		// is absent.
		ntpHost = share.getString(getKey(), ntpHost);
		initSummary();

		// Returning true lets EditTextPreference persist the edited text, while this listener
		// keeps ntpHost and the summary in step with it.
		setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference p, final Object newValue) {
				if (p == SntpPreference.this) {
					ntpHost = (String) newValue;
					initSummary();
				}
				return true;
			}
		});
		return view;
	}

	public void initSummary() {
		if ((ntpHost == null) || (ntpHost.length() == 0)) {
			ntpHost = SntpPreference.getDefaultNtpHost(Locale.getDefault());
		}
		setSummary(String.format(getContext().getString(R.string.pref_summary_ntp_host), ntpHost));
	}


	@SuppressWarnings("boxing") @Override
	protected void onBindView(final View view) {
		super.onBindView(view);
		try {
			layout = (LinearLayout) view;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The title is set and the edit field is pre-filled with the current host
					// before onClick opens the dialog, so the dialog always starts from ntpHost.
					setDialogTitle(R.string.diag_title_ntp_host);
					setText(ntpHost);
					SntpPreference.this.onClick();

				}
			});

			syncButton = (Button) view
					.findViewById(R.id.preferenceButton);
			if(syncButton == null) {
				LogUtil.e("SntpPreference", "Failed to get button");
			} else {
				syncButton.setText(R.string.sync);
				syncButton.setOnClickListener(this.new OnButtonClickListener(syncListener));


			}
		} catch (final Exception e) {
			LogUtil.e("SntpPreference", e.getMessage());
		}
	}

	public class OnButtonClickListener implements View.OnClickListener {
		OnPreferenceChangeListener listener;
		public OnButtonClickListener(final OnPreferenceChangeListener listener) {
			this.listener = listener;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onClick(final View v) {
			// The enabled check blocks a second sync while one is pending; the button stays
			// disabled until the handler's delayed message arrives.
			if(syncButton.isEnabled()) {
				syncButton.setEnabled(false);
				new NtpSyncTask(listener).execute(ntpHost);
			}

		}
	}

	public void setOnSyncSntpListener(final OnPreferenceChangeListener listener) {
		syncListener = listener;
	}
	OnPreferenceChangeListener syncListener;




	final class NtpSyncTask extends AsyncTask<String, Void, Long> {
		SntpClient client = new SntpClient();
		boolean success = true;
		OnPreferenceChangeListener listener;


		public NtpSyncTask(final OnPreferenceChangeListener listener) {
			this.listener = listener;
		}


		@Override
		protected Long doInBackground(final String... hosts) {
			Long offset = 0l;
			ntpHost = hosts[0];
			// The result of requestTime is assigned to success inside the condition, with a 2000
			// ms timeout; on failure the offset stays 0.
			if (success = client.requestTime(ntpHost, 2000)) {
				// The NTP time at the reference instant plus the elapsed time since then gives the
				// current NTP time, and the device wall clock is subtracted from it. Example: NTP
				// 1,000,000 at reference 5,000, now elapsed 5,300 and device clock 1,000,100 give
				// 1,000,000 + 5,300 - 5,000 - 1,000,100 = 200 ms.
				offset = client.getNtpTime()
						+ SystemClock.elapsedRealtime() - client.getNtpTimeReference()
						- Calendar.getInstance().getTimeInMillis();
			}
			// The listener runs on the background thread and is called only on success. Its return
			// value decides whether the offset or 0 is returned; without a listener the offset
			// itself is, 0 on failure.
			if (success && listener != null) {
				if (listener.onPreferenceChange(SntpPreference.this, offset)) {
					return offset;
				}
				return 0l;
			}
			return offset;

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation also schedules the re-enable message, so the button does not stay
			// disabled after a cancelled sync.
			handler.sendEmptyMessageDelayed(1, 10000);

		}

		@Override
		protected void onPostExecute(final Long result) {
			if (offsetListener != null) {
				// offsetListener receives the success flag together with the value doInBackground
				// returned, on the UI thread.
				offsetListener.onObtainOffset(success, result);
			}
			handler.sendEmptyMessageDelayed(1, 10000);
		}


	}
}
