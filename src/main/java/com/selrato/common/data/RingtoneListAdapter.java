/*
 * A list adapter of ringtone URI strings that fills the hooks of AbstractFileLoadableListAdapter.
 * The constructor puts the system default alarm URI ahead of the given items. isFixedPath marks
 * every non-file entry as fixed. getItemString, getAcceptableExtension and isFileLoadable describe
 * which picked files become entries and how. setupTextView chooses each row's label.
 */
package com.selrato.common.data;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.selrato.common.R;
import com.selrato.common.util.LogUtil;

import java.io.File;

/**
 * Ringtone list whose entries are URI strings: the system's default alarm sound first, then the
 * given sound files (file:// URIs), which can be removed. A picked audio file is added as its
 * file:// URI.
 */
public class RingtoneListAdapter extends AbstractFileLoadableListAdapter {
	private static final String TAG = "RingtoneListAdapter";

	public RingtoneListAdapter(final Context context, final String initialPath, final MyArrayList<String> items) {
		// The default entry is always at index 0; null items give a list holding only it.
		super(context, initialPath, withDefault(items));
	}

	private static MyArrayList<String> withDefault(final MyArrayList<String> items) {
		final MyArrayList<String> list = new MyArrayList<String>();
		list.add(Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
		if (items != null) {
			list.addAll(items);
		}
		return list;
	}

	@Override
	protected boolean isFixedPath(final String path) {
		// Only files the user added can be removed.
		return !path.startsWith("file:");
	}

	@Override
	protected void setupTextView(final TextView textView, final String item) {
		if (item == null) {
			textView.setText("");
			return;
		}
		final Uri uri = Uri.parse(item);
		// A file URI is labelled by its last path segment, prefixed with the not-found text when
		// the file no longer exists.
		if ("file".equals(uri.getScheme())) {
			final String name = uri.getLastPathSegment();
			if (new File(uri.getPath()).exists()) {
				textView.setText(name);
			} else {
				textView.setText(mContext.getString(R.string.error_file_not_found) + name);
			}
			return;
		}
		String title = null;
		// Any failure in the lookup is logged, and the raw URI string is shown instead; the same
		// happens when the title is null.
		try {
			final Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
			if (ringtone != null) {
				title = ringtone.getTitle(mContext);
			}
		} catch (final Exception e) {
			LogUtil.w(TAG, "no title for " + item, e);
		}
		textView.setText(title != null ? title : item);
	}

	@Override
	public String getItemString(final File item) {
		return Uri.fromFile(item).toString();
	}

	@Override
	protected MyArrayList<String> getAcceptableExtension() {
		return new MyArrayList<String>(".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac", ".mid", ".amr");
	}

	@Override
	protected boolean isFileLoadable(final File file) {
		// Directories and unreadable files are refused.
		return file.isFile() && file.canRead();
	}
}
