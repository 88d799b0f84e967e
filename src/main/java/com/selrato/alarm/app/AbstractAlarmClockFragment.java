/*
 * Lists one widget's alarms from the provider through a CursorAdapter. The adapter requeries
 * whenever the provider reports a change, so edits made here through the Alarms instance reappear
 * without manual refreshes. A row's switches, time and ringtone write straight to the provider. A
 * long tap builds a set of selected ids and starts the action mode. Deletion copies each alarm
 * first, so the undo bar can insert the copies again until the next touch elsewhere hides the bar
 * and drops them.
 */
package com.selrato.alarm.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.AlarmUtils;
import com.selrato.common.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The alarm list of one widget: each alarm with its on switch, time (tap to edit), daily repeat and
 * ringtone (tap to choose). A long tap selects alarms for deletion in an action mode; deleted
 * alarms can be brought back from the undo bar. A subclass supplies the menus, the action mode's
 * items and the time edit dialog, which hands the time back through processTimeSet.
 */
public abstract class AbstractAlarmClockFragment extends Fragment implements ActionMode.Callback {

	/**
	 * Tells the ringtone picker's result apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;

	protected AppCompatActivity mActivity;
	protected int mWidgetId;
	/**
	 * The alarm whose ringtone picker is open; onActivityResult arrives later and needs it.
	 */
	protected Alarm mSelectedAlarm;
	protected AlarmItemAdapter mAdapter;
	protected ActionMode mActionMode;

	private View mUndoBar;
	/**
	 * Copies of the alarms last deleted, kept only while the undo bar is visible.
	 */
	private final List<Alarm> mDeletedAlarms = new ArrayList<Alarm>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException unless the host is an AppCompatActivity, which the action mode
		// needs.
		mActivity = (AppCompatActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity's widget id wins over the fragment argument; with neither, the id
		// stays 0.
		if (mActivity instanceof Alarm.HasWidgetId) {
			mWidgetId = ((Alarm.HasWidgetId) mActivity).getWidgetId();
		} else if (getArguments() != null) {
			mWidgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}
		View root = inflater.inflate(R.layout.alarm_list_fragment, container, false);
		ListView list = (ListView) root.findViewById(R.id.alarms_list);
		mAdapter = new AlarmItemAdapter(mActivity);
		list.setAdapter(mAdapter);
		list.setEmptyView(root.findViewById(R.id.alarms_empty_view));
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideUndoBar(true, event);
				// Returns false so the list still gets the touch for scrolling and clicks.
				return false;
			}
		});
		mUndoBar = root.findViewById(R.id.undo_bar);
		root.findViewById(R.id.undo_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (Alarm alarm : mDeletedAlarms) {
					// addAlarm inserts without an _id, so each restored alarm gets a new id, which
					// addAlarm writes back into the copy.
					AlarmAppImpl.getAlarmInstance().addAlarm(mActivity, alarm);
				}
				// Hides the bar at once without animation, clearing the copies so they cannot be
				// restored twice.
				hideUndoBar(false, null);
			}
		});
		return root;
	}

	@Override
	public void onDestroyView() {
		// Passing null lets the adapter close its cursor and stop watching the provider.
		mAdapter.changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_RINGTONE && resultCode == Activity.RESULT_OK) {
			// A cancelled picker returns another result code and changes nothing.
			saveRingtoneUri(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Shows the dialog that edits the alarm's time and then calls processTimeSet. */
	public abstract void showTimeEditDialog(FragmentManager fragmentManager, Alarm alarm);

	/** Sets and turns on the alarm at the time chosen in the time edit dialog. */
	public void processTimeSet(Alarm alarm, int hourOfDay, int minute) {
		alarm.hour = hourOfDay;
		alarm.minutes = minute;
		// Setting a time always turns the alarm on, even one that was off. setAlarm stores every
		// field and reschedules.
		alarm.enabled = true;
		AlarmAppImpl.getAlarmInstance().setAlarm(mActivity, alarm);
		popToast(alarm);
	}

	/** Opens the system's ringtone picker for the alarm. */
	protected void launchRingTonePicker(Alarm alarm) {
		// Kept because the picked uri comes back in onActivityResult, not here.
		mSelectedAlarm = alarm;
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.alert)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		startActivityForResult(intent, REQUEST_CODE_RINGTONE);
	}

	/** Stores the ringtone of a picker result (EXTRA_RINGTONE_PICKED_URI) in the selected alarm. */
	protected void saveRingtoneUri(Intent data) {
		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		if (uri == null) {
			// The picker's default entry and an empty pick both become the default alarm sound.
			uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
		}
		// With no alarm remembered the pick is dropped.
		if (mSelectedAlarm != null) {
			mSelectedAlarm.alert = uri;
			AlarmAppImpl.getAlarmInstance().setAlarm(mActivity, mSelectedAlarm);
		}
	}

	/** Shows how long it is until the alarm rings. */
	protected void popToast(Alarm alarm) {
		Alarms alarms = AlarmAppImpl.getAlarmInstance();
		// Worked out in the widget's time from the repeat days, the same way the scheduler does,
		// rather than read from alarm.time, which is 0 for repeating alarms.
		long time = alarms.calculateAlarm(mActivity, alarm.widget_id, alarm.hour, alarm.minutes,
				alarm.daysOfWeek).getTimeInMillis();
		Toast.makeText(mActivity, AlarmUtils.formatToast(mActivity, time),
				Toast.LENGTH_LONG).show();
	}

	/** @return the locale the alarm times are shown in */
	protected Locale getLocale() {
		return Locale.getDefault();
	}

	/** Adds an alarm at the widget's current time and opens its time edit dialog. */
	protected void asyncAddAlarm() {
		new AsyncTask<Void, Void, Alarm>() {
			@Override
			protected Alarm doInBackground(Void... params) {
				// Stored disabled, ringing every day, at the widget's current hour and minute; the
				// dialog then sets the real time and turns it on.
				Alarm alarm = new Alarm(mWidgetId);
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(AlarmAppImpl.getAlarmInstance().getCurrentMilliSec(mActivity, mWidgetId));
				alarm.hour = now.get(Calendar.HOUR_OF_DAY);
				alarm.minutes = now.get(Calendar.MINUTE);
				// Provider insert and rescheduling run off the main thread.
				AlarmAppImpl.getAlarmInstance().addAlarm(mActivity, alarm);
				return alarm;
			}

			@Override
			protected void onPostExecute(Alarm alarm) {
				// The fragment may have been detached while the task ran, and
				// getChildFragmentManager needs it attached.
				if (isAdded()) {
					showTimeEditDialog(getChildFragmentManager(), alarm);
				}
			}
		}.execute();
	}

	/** Asks before deleting the selected alarms. */
	protected void showConfirmationDialog() {
		new AlertDialog.Builder(mActivity)
				.setMessage(R.string.alarm_delete_confirmation)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAdapter.deleteSelectedAlarms();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Hides the undo bar; the deleted alarms are then gone for good.
	 * @param event the touch that hides it, or null; a touch on the bar itself leaves it
	 */
	protected void hideUndoBar(boolean animate, MotionEvent event) {
		// Returns early when the bar is not showing; that is the usual case and leaves no copies
		// to clear.
		if (mUndoBar == null || mUndoBar.getVisibility() != View.VISIBLE) {
			return;
		}
		if (event != null) {
			int[] location = new int[2];
			mUndoBar.getLocationOnScreen(location);
			// Only the vertical band of the bar is compared. A touch there, such as on the undo
			// button, keeps the bar and its copies.
			if (event.getRawY() >= location[1] && event.getRawY() < location[1] + mUndoBar.getHeight()) {
				return;
			}
		}
		// Cleared before the animation ends, so after this point undo restores nothing.
		mDeletedAlarms.clear();
		if (animate) {
			mUndoBar.animate().alpha(0).withEndAction(new Runnable() {
				@Override
				public void run() {
					mUndoBar.setVisibility(View.GONE);
					// Alpha goes back to 1 so the next showUndoBar shows an opaque bar.
					mUndoBar.setAlpha(1);
				}
			});
		} else {
			mUndoBar.setVisibility(View.GONE);
		}
	}

	private void showUndoBar() {
		((TextView) mUndoBar.findViewById(R.id.undo_text)).setText(getResources().getQuantityString(
				R.plurals.alarm_deleted, mDeletedAlarms.size(), mDeletedAlarms.size()));
		mUndoBar.setVisibility(View.VISIBLE);
	}

	/** The alarms of the widget, kept up to date with the provider. */
	public class AlarmItemAdapter extends CursorAdapter {
		/**
		 * Alarm ids, not list positions, so a selection survives requeries that reorder rows.
		 */
		private final Set<Integer> mSelectedIds = new HashSet<Integer>();

		AlarmItemAdapter(Context context) {
			super(context, AlarmAppImpl.getAlarmInstance().getWidgetAlarmsCursor(
					context.getContentResolver(), mWidgetId), FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		protected void onContentChanged() {
			// changeCursor closes the old cursor. Each provider change, including those this
			// fragment causes, rebuilds the list.
			changeCursor(AlarmAppImpl.getAlarmInstance().getWidgetAlarmsCursor(
					mActivity.getContentResolver(), mWidgetId));
		}

		/** Deletes the selected alarms, keeping them for the undo bar, and ends the action mode. */
		public void deleteSelectedAlarms() {
			Alarms alarms = AlarmAppImpl.getAlarmInstance();
			// The previous undo copies are dropped, so only the last deletion can be undone.
			mDeletedAlarms.clear();
			for (int id : mSelectedIds) {
				// Reads each alarm before deleting it to keep a full copy for undo; an id already
				// gone is skipped. Every deleteAlarm call also reschedules.
				Alarm alarm = alarms.getAlarm(mActivity.getContentResolver(), id);
				if (alarm != null) {
					mDeletedAlarms.add(alarm);
					alarms.deleteAlarm(mActivity, id);
				}
			}
			// Cleared before the action mode finishes, so nothing stays highlighted.
			mSelectedIds.clear();
			if (mActionMode != null) {
				mActionMode.finish();
			}
			if (!mDeletedAlarms.isEmpty()) {
				showUndoBar();
			}
		}

		public void clearSelectedAlarms() {
			mSelectedIds.clear();
			notifyDataSetChanged();
		}

		private void toggleSelection(int id) {
			// Set.remove returns false when the id was not selected, so a tap adds it instead.
			if (!mSelectedIds.remove(id)) {
				mSelectedIds.add(id);
			}
			// The first selection opens the action mode and removing the last one closes it.
			if (mSelectedIds.isEmpty() && mActionMode != null) {
				mActionMode.finish();
			} else if (!mSelectedIds.isEmpty() && mActionMode == null) {
				mActionMode = mActivity.startSupportActionMode(AbstractAlarmClockFragment.this);
			}
			notifyDataSetChanged();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.alarm_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A fresh Alarm from this row; the listeners below capture it, so each acts on the row
			// as it was when bound.
			final Alarm alarm = new Alarm(cursor);
			final Alarms alarms = AlarmAppImpl.getAlarmInstance();
			view.setBackgroundColor(mSelectedIds.contains(alarm.id) ? 0x663f51b5 : Color.TRANSPARENT);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns true so the long tap does not also count as a click.
					toggleSelection(alarm.id);
					return true;
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActionMode != null) {
						toggleSelection(alarm.id);
					}
				}
			});

			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minutes);
			TextView time = (TextView) view.findViewById(R.id.alarm_time);
			time.setText(new SimpleDateFormat(alarms.get24HourMode(context, alarm.widget_id)
					? "H:mm" : "h:mm a", getLocale()).format(c.getTime()));
			time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActionMode != null) {
						toggleSelection(alarm.id);
					} else {
						hideUndoBar(true, null);
						// Hiding the undo bar first makes any pending deletion final before
						// editing.
						showTimeEditDialog(getChildFragmentManager(), alarm);
					}
				}
			});

			CheckBox enabled = (CheckBox) view.findViewById(R.id.alarm_enabled);
			// Detaches the old listener before setChecked; on a recycled view it belongs to
			// another alarm and would otherwise fire and write that alarm's state.
			enabled.setOnCheckedChangeListener(null);
			enabled.setChecked(alarm.enabled);
			enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Goes by id, so only the enabled state and its stored time change, and the
					// schedule is redone.
					alarms.enableAlarm(mActivity, alarm.id, isChecked);
					if (isChecked) {
						// popToast uses the hour, minutes and days captured at bind time.
						popToast(alarm);
					}
				}
			});

			CheckBox repeat = (CheckBox) view.findViewById(R.id.alarm_repeat);
			// Detached for the same reason as the enabled switch.
			repeat.setOnCheckedChangeListener(null);
			repeat.setChecked(alarm.daysOfWeek.isRepeatSet());
			repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The repeat switch only chooses between every day and no repeat; a partial
					// bit set is replaced by one of these.
					alarm.daysOfWeek = new Alarm.DaysOfWeek(isChecked ? Alarm.DaysOfWeek.EVERY_DAY : 0);
					// setAlarm writes the other bound values back too, including the one-shot
					// time, which it recomputes.
					alarms.setAlarm(mActivity, alarm);
				}
			});

			TextView ringtone = (TextView) view.findViewById(R.id.alarm_ringtone);
			String title = null;
			try {
				// Both getRingtone and getTitle may fail for a sound that can no longer be read,
				// so each step falls back to the uri.
				Ringtone tone = RingtoneManager.getRingtone(context, alarm.alert);
				title = tone == null ? null : tone.getTitle(context);
			} catch (Exception e) {
				// unknown or removed file: show the uri's last part
			}
			// alert is never null here because the cursor constructor falls back to the default
			// sound.
			ringtone.setText(title != null ? title : alarm.alert.getLastPathSegment());
			ringtone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideUndoBar(true, null);
					launchRingTonePicker(alarm);
				}
			});
		}
	}
}
