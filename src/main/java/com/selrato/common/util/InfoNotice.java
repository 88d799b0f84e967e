/*
 * Shows short messages either as Android Toasts or as Crouton banners, which can be attached to a
 * given ViewGroup. Display time comes from getDurationFor, a rough reading time in seconds, unless
 * the caller asks the banner to stay. The full showCrouton and showHtmlCrouton forms cancel all
 * croutons before showing, so a new message replaces any showing one. The shorter overloads funnel
 * into them. The HTML variant builds its content view through Widget and closes when tapped.
 */
package com.selrato.common.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrato.common.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * クリックでクリアするToastもどきを表示
 * 実装はcroutonを使う
 */
public class InfoNotice {
	protected static int getDurationFor(final String text) {
		// Gives about 0.2 seconds per character, rounded, after removing each whitespace character
		// that is followed by a newline: 23 characters give 4.6, so 5.
		return Math.round(text.replaceAll("\\s\\n", "").length() * 0.2f);
	}

	private static InfoNotice instance;

	public static InfoNotice getInstance() {
		return instance;
	}

	private InfoNotice() {}

	public static void setInstance(final InfoNotice instance) {
		InfoNotice.instance = instance;
	}

	//--------------------------------------------------------------------------------
	public static void showToast(final Context context, final CharSequence message) {
		// The cut-over is at 13 characters: 12 give round(2.4) = 2, a short toast, and 13 give
		// round(2.6) = 3, a long one.
		final int duration = getDurationFor(message.toString()) > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText(context, message, duration).show();
	}

	public static void showCrouton(final Activity activity, final CharSequence message, final Style styleInfo) {
		showCrouton(activity, message, styleInfo, null, null, false);
	}

	public static void showCrouton(final Activity activity, final CharSequence message, final Style styleInfo, final int view_id) {
		showCrouton(activity, message, styleInfo, view_id, null, false);
	}

	public static void showCrouton(final Activity activity, final CharSequence message, final Style styleInfo, final ViewGroup view_group) {
		showCrouton(activity, message, styleInfo, view_group, null, false);
	}

	public static void showCrouton(final Activity activity, final CharSequence message, final Style styleInfo,
		final View.OnClickListener click_listener, final boolean keep) {
		showCrouton(activity, message, styleInfo, null, click_listener, keep);
	}

	public static void showCrouton(final Activity activity, final CharSequence message, final Style styleInfo, final int view_id,
		final View.OnClickListener click_listener, final boolean keep) {

		Crouton.cancelAllCroutons();
		// A missing id, or a view that is not a ViewGroup, falls back to the activity-wide
		// crouton.
		final View view = activity.findViewById(view_id);
		showCrouton(activity, message, styleInfo, view instanceof ViewGroup ? (ViewGroup)view : null, click_listener, keep);
	}

	public static void showCrouton(final Activity activity, final CharSequence message, final Style styleInfo, final ViewGroup view_group,
		final View.OnClickListener click_listener, final boolean keep) {
		Crouton.cancelAllCroutons();
		final Crouton crouton = view_group == null
			? Crouton.makeText(activity, message, styleInfo)
			: Crouton.makeText(activity, message, styleInfo, view_group);
		// keep shows the banner until it is cleared; otherwise the duration is getDurationFor's
		// seconds converted to milliseconds.
		crouton.setConfiguration(new Configuration.Builder()
			.setDuration(keep ? Configuration.DURATION_INFINITE
				: getDurationFor(message.toString()) * 1000)
			.build());
		if (click_listener != null) {
			crouton.setOnClickListener(click_listener);
		}
		crouton.show();
	}

	//--------------------------------------------------------------------------------
	/**
	 * 処理結果をHTML文字列表示するcrouton
	 * @param activity
	 * @param message_resid HTML文字列のresource id
	 * @param view_id
	 * @param link_listener
	 * @param keep
	 */
	public static void showHtmlCrouton(final Activity activity, final int message_resid, final int view_id,
		final Widget.OnLinkClickListener link_listener, final boolean keep) {

		// The found view is cast directly, so an id naming a non-ViewGroup throws
		// ClassCastException. An id that is not found gives null and thus the activity-wide
		// crouton.
		final ViewGroup view_group = (ViewGroup)activity.findViewById(view_id);
		showHtmlCrouton(activity, message_resid, view_group, link_listener, keep);
	}

	public static void showHtmlCrouton(final Activity activity, final int message_resid, final ViewGroup view_group,
		final Widget.OnLinkClickListener link_listener, final boolean keep) {

		showHtmlCrouton(activity, message_resid, view_group, link_listener, null, keep);
	}

	public static void showHtmlCrouton(final Activity activity, final int message_resid, final ViewGroup view_group,
		final Widget.OnLinkClickListener link_listener, final View.OnClickListener click_listener, final boolean keep) {

		Crouton.cancelAllCroutons();

		// テキスト表示領域を生成
		final LinearLayout layout = Widget.getHTMLTextViewLayout(activity, message_resid, link_listener, false, false);
		// The lookup relies on the tag "htmlView" on the TextView inside the layout. When it is
		// not found, no padding, background or tap handling is applied, and click_listener is
		// never called.
		final TextView textView = (TextView)layout.findViewWithTag("htmlView");
		if (textView != null) {
			textView.setPadding(10, 20, 10, 10);
			textView.setBackgroundColor(activity.getResources().getColor(R.color.translucent_black));
			// クリックでcroutonを閉じる
			textView.setOnClickListener(new View.OnClickListener() {
				// Clears every crouton of this activity, not only this one, before passing the
				// click on.
				@Override
				public void onClick(final View view) {
					// すべて終了
					Crouton.clearCroutonsForActivity(activity);
					if (click_listener != null)
						click_listener.onClick(view);
				}
			});
		}
		final Crouton crouton = view_group == null
			? Crouton.make(activity, layout)
			: Crouton.make(activity, layout, view_group);
		// Without the TextView there is no text to time, so a fixed 5000 ms is used.
		crouton.setConfiguration(new Configuration.Builder()
			.setDuration(keep ? Configuration.DURATION_INFINITE
				: textView == null ? 5000
				: getDurationFor(textView.getText().toString()) * 1000)
			.build());
		crouton.show();
	}
}
