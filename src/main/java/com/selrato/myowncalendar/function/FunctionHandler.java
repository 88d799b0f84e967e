/*
 * Owns one instance of each switchable feature in a static map keyed by feature index, and passes
 * enable, parameter, target and task calls to it. Each setEnabled call saves the enabled indexes
 * as a comma-joined string. restoreSettings replays that list to enable or disable each feature,
 * then lets each one reload its own settings. doTask and restoreSettings(int) act only on features
 * that are enabled and aimed at the given widget, and onWidgetRemove disables the features aimed
 * at a removed widget. The public methods are synchronized and mostly log exceptions instead of
 * throwing.
 */
package com.selrato.myowncalendar.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.SparseArray;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Constructor;

public class FunctionHandler {

	private static final String TAG = "FunctionHandler";

	public static final int FUNC_SCREEN_FILTER = 0;

	/**
	 * Positions here must line up with FUNC_CLASS_INDEXES: newFunctionInstance uses each index
	 * there as a position in this list, so index 0 builds ScreenFilter.
	 */
	static final MyArrayList<Class<? extends FunctionBase>> FUNCTION_CLASSES
			= new MyArrayList<Class<? extends FunctionBase>>(new Class[]{
					ScreenFilter.class
					// insert other classes here...
			});
	static public final int[] FUNC_CLASS_INDEXES = new int[]{
					FUNC_SCREEN_FILTER
					// insert other classes here...
			};
	/**
	 * Preference holding the enabled indexes, e.g. "0" when only the screen filter is on.
	 */
	protected static final String pref_key_enable_func_ids = "funchandler-enable-func-ids";

	protected SharedPreferences mSharedPreferences;
	protected Context mContext;
	/**
	 * Static, so all handler instances share one set of functions; constructing a handler destroys
	 * and clears it and builds fresh instances.
	 */
	static SparseArray<FunctionBase> mFunctions = new SparseArray<FunctionBase>();

	public FunctionHandler(Context context) {

		mContext = context;

		mSharedPreferences = PreferenceControl.getCommonPreferences();
		if (mSharedPreferences == null) {
			mSharedPreferences = MultiPreferences.getSharedPreference(mContext);
		}

		if (mFunctions == null) {
			mFunctions = new SparseArray<FunctionBase>();
		}
		else {
			// The old instances go first, so no overlay of theirs stays on the screen.
			for (int i = 0; i < mFunctions.size(); i++) {
				if (mFunctions.valueAt(i) != null) {
					mFunctions.valueAt(i).destroy();
				}
			}
			mFunctions.clear();
		}

		// Each listed index gets a fresh instance; ScreenFilter's constructor reloads its stored
		// enabled flag, so an enabled overlay can be shown again here.
		try {
			for (int i : FUNC_CLASS_INDEXES) {
				if (mFunctions.get(i) == null) {
					mFunctions.put(i, newFunctionInstance(i));
				}
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG, "error <init>", e);
		}
	}

	private FunctionBase newFunctionInstance(int idx) {
		FunctionBase function = null;
		try {
			Class<? extends FunctionBase> clazz = FUNCTION_CLASSES.get(idx);
			// Each feature class needs a public constructor that takes only a Context; any
			// reflection failure gives null rather than an exception.
			Constructor<?> constructor = clazz.getConstructor(Context.class);
			function = (FunctionBase) constructor.newInstance(mContext);
		}
		catch (Exception e) {
			LogUtil.e(TAG, "error newFunctionInstance", e);
			function = null;
		}
		return function;
	}

	public synchronized void setEnabled(int index, boolean enable) {
		try {
			FunctionBase function;
			function = mFunctions.get(index);
			// A missing instance is rebuilt on enable; if construction fails, the call on the null
			// instance throws and the catch below logs it.
			if (enable) {
				LogUtil.d(TAG, "setEnable" + FUNCTION_CLASSES.get(index));
				if (function == null) {
					function = newFunctionInstance(index);
					mFunctions.put(index, function);
				}
				function.setEnabled(enable);
			}
			else {
				LogUtil.d(TAG, "setDisable" + FUNCTION_CLASSES.get(index));
				// Disabling also destroys the instance and drops it from the map, so a later
				// enable builds a new one.
				if (function != null) {
					function.setEnabled(false);
					function.destroy();
					mFunctions.remove(index);
				}
			}

			// The list is rebuilt from the live map, so only instances still present and enabled
			// are saved.
			MyArrayList<Integer> enableFunctionIds = getEnableFunctionIds(false);
			if (enableFunctionIds != null) {
				mSharedPreferences.edit().putString(pref_key_enable_func_ids, enableFunctionIds.join(",")).commit();
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG, "error setEnabled idx:" + index, e);
		}
	}

	public synchronized void setParameter(int index, String key, Object value) {
		try {
			if (mFunctions.get(index) != null) {
				mFunctions.get(index).setParameter(key, value);
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG, "error setParameter idx:" + index, e);
		}
	}

	public synchronized void setTargetWidget(int index, int widgetId) {
		WidgetViewControl widgetView = MyOwnCalendarProvider.getWidgetViewControl(widgetId);
		// Time is null when no widget view is registered for this id; the feature still receives
		// the id.
		Time time = (widgetView != null) ? widgetView.calendar.getTime() : null;
		try {
			// A non-positive id is only logged; it is still saved as the target.
			if (widgetId <= 0) {
				LogUtil.e(TAG,"widgetId is Negative or zero:" + widgetId);
			}
			FunctionBase function = mFunctions.get(index);
			if (function != null) {
				function.setTargetWidget(widgetId, time);
			}
			else {
				LogUtil.e(TAG,"can't set target. function is null:" + widgetId);
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG,"setTargetWidget:" + widgetId, e);
		}
	}

	public synchronized void doTask(Time time, int widgetId) {
		// time must be non-null, because it is formatted before any try block.
		LogUtil.d(TAG, "doTask:" + time.format3339(false));

		for (int idx : FunctionHandler.FUNC_CLASS_INDEXES) {
			try {
				FunctionBase function = mFunctions.get(idx);
				LogUtil.d(TAG, "doTask:" + function);
				// A feature runs only when it is enabled and aimed at this widget; every other
				// case moves on to the next index.
				if (function != null && function.isEnabled() && function.isTargetWidget(widgetId)) {
					function.doTask(time);
				}
				else if (function == null || !function.isEnabled()) {
					continue;
				}
				else if (function != null && function.isEnabled() && function.isTargetWidget(widgetId)) {
					continue;
				}
			}
			catch (Exception e) {
				LogUtil.e(TAG, "doTask", e);
			}
		}
	}

	public synchronized void restoreSettings() {
		MyArrayList<Integer> functionIds = getEnableFunctionIds(true);
		LogUtil.d(TAG, "restoreSettings: ids:" + functionIds);

		// With no stored list, whether the key is absent or empty, the current enabled states stay
		// as they are; otherwise each index is enabled exactly when it is listed, and each
		// setEnabled call rewrites the stored list.
		if (functionIds != null) {
			for (int idx : FUNC_CLASS_INDEXES) {
				setEnabled(idx, functionIds.contains(idx));
			}
		}

		// Runs for every instance still in the map, whether enabled or not.
		for (int idx : FUNC_CLASS_INDEXES) {
			try {
				FunctionBase function = mFunctions.get(idx);
				if (function != null) {
					function.restoreSetting();
				}
			}
			catch (Exception e) {
				LogUtil.e(TAG, "restoreSettings", e);
			}
		}
	}

	public synchronized void restoreSettings(int widgetId) {
		try {
			MyArrayList<Integer> functionIds = getEnableFunctionIds(true);
			LogUtil.d(TAG, "restoreSettings:wid:" + widgetId + ", ids:" + functionIds);

			if (functionIds != null) {
				for (int idx : FUNC_CLASS_INDEXES) {
					setEnabled(idx, functionIds.contains(idx));
				}
			}

			for (int idx : FUNC_CLASS_INDEXES) {
				try {
					FunctionBase function = mFunctions.get(idx);
					// Unlike the no-argument form, only features that are enabled and aimed at
					// widgetId reload their settings.
					if (function != null && function.isEnabled()
							&& function.isTargetWidget(widgetId)) {
						function.restoreSetting();
					}
				}
				catch (Exception e) {
					LogUtil.e(TAG, "restoreSettings", e);
				}
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG, "restoreSettings", e);
		}
	}

	public synchronized FunctionBase getFunction(int index) {
		FunctionBase function = null;
		try {
			function = mFunctions.get(index);
		}
		catch (Exception e) {
			LogUtil.e(TAG, "getFunction:" + index, e);
		}
		return function;
	}

	public synchronized void destroyAll() {
		for (int idx : FUNC_CLASS_INDEXES) {
			try {
				FunctionBase function = mFunctions.get(idx);

				// setEnabled(false) destroys and removes each instance and rewrites the stored
				// list without it, so a later restoreSettings does not enable it again.
				setEnabled(idx, false);
			}
			catch (Exception e) {
				LogUtil.e(TAG, "doTask", e);
			}
		}
		mFunctions.clear();
	}


	public synchronized boolean onWidgetRemove(int widgetId) {
		boolean result = false;
		try {
			for (int idx : FUNC_CLASS_INDEXES) {
				FunctionBase function = mFunctions.get(idx);
				// Every feature aimed at the removed widget is disabled, not only the first; the
				// result tells whether any was.
				if (function != null && function.isTargetWidget(widgetId)) {
					setEnabled(idx, false);
					result = true;
				}
			}
		}
		catch (Exception e) {
			LogUtil.e(TAG, "getFunction:" + widgetId, e);

		}
		return result;
	}

	private  MyArrayList<Integer> getEnableFunctionIds(boolean fromPref) {
		MyArrayList<Integer> functionIds = null;
		try {
			// Gives null when the stored string is missing or empty, which restoreSettings treats
			// as no list.
			if (fromPref) {
				String ids = mSharedPreferences.getString(pref_key_enable_func_ids, null);
				if (!StringUtils.isEmpty(ids)) {
					functionIds = MyArrayList.splitToInt(ids, ",");
				}
			}
			else {
				// Checks that each key still maps to an enabled instance; a null value left by a
				// failed construction is skipped.
				functionIds = new MyArrayList<Integer>();
				for (int i = 0; i < mFunctions.size(); i++) {
					int id = mFunctions.keyAt(i);
					if (mFunctions.get(id) != null && mFunctions.get(id).isEnabled()) {
						functionIds.add(id);
					}
				}
			}
 		}
 		catch (Exception e) {
 			LogUtil.e(TAG, "getEnableFunctionIds:" + fromPref, e);
 			// On any error an empty list is returned, so the live form never gives null.
 			functionIds = new MyArrayList<Integer>();
 		}
		return functionIds;
	}
}
