/*
 * Reads and writes the custom clock settings in the SharedPreferences chosen by preferenceId.
 * These are an on/off flag, one visibility boolean per part tag, and the map of part rectangles
 * stored as Gson JSON. It also supplies the tag lists for analog and digital layouts, and a
 * checklist adapter whose rows switch the flag and each part's visibility.
 */
package com.selrato.myowncalendar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyMap;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/********************************************************************
 * Preference control for custom layout
 * 	this class stores visibility and positions of custom layout parts
 ********************************************************************/
public class CustomPreferenceControl {
	/**
	 * The part keys below serve both as preference keys for visibility and as view tags that
	 * CustomLayoutHandler looks up with findViewWithTag.
	 */
	public static final String custom_key_custom_clock = "pref_key_is_custom_clock";
	public static final String custom_key_show_time_analog = "custom_show_analog";
	public static final String custom_key_show_time_hour = "custom_show_hour";
	public static final String custom_key_show_time_minute = "custom_show_minute";
	public static final String custom_key_show_time_div_char = "custom_show_div_char";
	public static final String custom_key_show_time_postfix = "custom_show_postfix";
	public static final String custom_key_show_time_suffix = "custom_show_suffix";
	public static final String custom_key_show_date_year = "custom_show_date_year";
	public static final String custom_key_show_date_month = "custom_show_date_month";
	public static final String custom_key_show_date_day = "custom_show_date_day";
	public static final String custom_key_show_date_weekday = "custom_show_date_weekday";
	public static final String custom_key_parts_positions = "custom_parts_positions";
	
	public static String preference_key = "custom_clock_parameters";

	//parts list
	public final static String[] analog_parts_tags = {custom_key_show_time_analog,
		custom_key_show_time_suffix,
		custom_key_show_date_year,
		custom_key_show_date_month,
		custom_key_show_date_day,
		custom_key_show_date_weekday};

	public final static String[] digital_parts_tags = {custom_key_show_time_hour,
		custom_key_show_time_div_char,
		custom_key_show_time_minute,
		custom_key_show_time_suffix,
		custom_key_show_date_year,
		custom_key_show_date_month,
		custom_key_show_date_day,
		custom_key_show_date_weekday};

	public final static String[] digital_clock_parts_tags = {custom_key_show_time_hour,
        custom_key_show_time_div_char,
        custom_key_show_time_minute,
        custom_key_show_time_suffix};

	 public final static String[] date_parts_tags = {custom_key_show_date_year,
		custom_key_show_date_month,
		custom_key_show_date_day,
		custom_key_show_date_weekday};

	 /**
	  * Maps each digital or date part tag to a calendar method name. The divider maps to null
	  * because it has no calendar text.
	  */
	 public final static MyMap<String, String> parts_text_calendar_method_map = new MyMap<String, String>(
             CustomPreferenceControl.custom_key_show_time_hour, "getHourString",
             CustomPreferenceControl.custom_key_show_time_div_char, null,
             CustomPreferenceControl.custom_key_show_time_minute, "getMinuteString",
             CustomPreferenceControl.custom_key_show_time_suffix, "getTimeSuffixString",
             CustomPreferenceControl.custom_key_show_date_year, "getDateYearString",
             CustomPreferenceControl.custom_key_show_date_month, "getDateMonthString",
             CustomPreferenceControl.custom_key_show_date_day, "getDateDayString",
             CustomPreferenceControl.custom_key_show_date_weekday, "getDateWeekdayString");

	private Context context;

	private ArrayAdapter<String> adapter;
	private SharedPreferences preferences;

	/**
	 * One Gson instance is shared by all controls.
	 */
	private static Gson gson = new Gson();
	private int preferenceId;
	/**
	 * The TypeToken keeps the generic types, so JSON is read back as Map<String, PositionRect> and
	 * not as raw maps.
	 */
	private final static Type positionMapType =
			new TypeToken<Map<String, PositionRect>>(){}.getType();

	public CustomPreferenceControl(Context context, int preferenceId) {
		this.context = context;
		this.preferenceId = preferenceId;
		this.preferences = MultiPreferences.getSharedPreference(this.context, this.preferenceId);
	}

	/**
	 * commit writes synchronously before returning.
	 */
	public void setCustomClock(boolean flag){
		preferences.edit().putBoolean(custom_key_custom_clock, flag).commit();
	}

	public boolean isCustomClock(){
		return preferences.getBoolean(custom_key_custom_clock, false);
	}

	/**
	 * Built once and cached, so a later change of pref_key_is_analog does not alter the rows. Row
	 * 0 is the custom clock flag, followed by the analog or digital part tags.
	 */
	public ArrayAdapter<String>getAdapter(){
		if (adapter == null) {
            MyArrayList<String> customPreferenceList = new MyArrayList<String>();
            customPreferenceList.add(CustomPreferenceControl.custom_key_custom_clock);
		
			// add analog parts preference
			if (preferences.getBoolean("pref_key_is_analog", false)){
				customPreferenceList.addAll(CustomPreferenceControl.analog_parts_tags);
			}
			// add digital parts preference
			else {
				customPreferenceList.addAll(CustomPreferenceControl.digital_parts_tags);
			}

			adapter = new CustomLayoutAdapter(context, customPreferenceList);
		}
		
		return adapter;
	}
	
	/**
	 * Positions index the adapter rows, so position 0 writes the custom clock flag itself and the
	 * other rows write part visibility.
	 */
	public void onSetChecked(int position, boolean isChecked){
		preferences.edit().putBoolean(getAdapter().getItem(position), isChecked).commit();
	}
	
	/**
	 * A part with no stored value counts as hidden.
	 */
	public boolean isVisible(String partsTag){
		return preferences.getBoolean(partsTag, false);
	}

	public void storePositionMap(Map<String, PositionRect> positionRects){
		preferences.edit().putString(custom_key_parts_positions, gson.toJson(positionRects)).commit();
	}

	/**
	 * Returns an empty map when nothing has been stored, so callers get a map they can add to.
	 */
	public Map<String, PositionRect> restorePositionMap(){
		String json = preferences.getString(custom_key_parts_positions, null);
		if(json == null){
			return new HashMap<String, PositionRect>();
		}
		else {
			return gson.fromJson(json, positionMapType);
		}
	}

	/**
	 * Shows each row's key as its localized label and keeps enabled and checked states in step
	 * with the preferences.
	 */
	public class CustomLayoutAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;
		
		public CustomLayoutAdapter(Context context, ArrayList<String> items) {
			super(context, android.R.layout.simple_list_item_multiple_choice, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			boolean isCustom = isCustomClock();
			LogUtil.d("getView", "getView: isCustom=" + isCustom + ", pos:" + position);
			if (v != null) {
				// the item text is a string resource name
				CharSequence key = ((CheckedTextView) v).getText();
				if(key != null){
					String keyText = key.toString();
					// The key is resolved to a string resource ID in the app package and the label
					// is replaced with that resource.
					int idText = context.getResources().getIdentifier(keyText, "string", "com.selrato.myowncalendar");
					((CheckedTextView) v).setText(idText);
				}

				// Row 0 is always enabled and shows the custom flag. Other rows are disabled while
				// custom is off. The AM/PM suffix is off in 24-hour mode (pref_key_time_24h) and the
				// weekday follows pref_key_show_weekday, both defaulting to true.
				if(position == 0){
					((CheckedTextView) v).setChecked(isCustom);
					v.setEnabled(true);
				}
				else if(!isCustom){
					((CheckedTextView) v).setEnabled(false);
				}
				else{
					if (getItem(position).equals(CustomPreferenceControl.custom_key_show_time_suffix)
							&& preferences.getBoolean("pref_key_time_24h", true)) {
						((CheckedTextView) v).setEnabled(false);
					}
					else if (getItem(position).equals(CustomPreferenceControl.custom_key_show_date_weekday)
							&& !preferences.getBoolean("pref_key_show_weekday", true)) {
						v.setEnabled(false);
					}
					else{
						v.setEnabled(true);
					}

					// The check mark reflects the stored boolean for the row's key, defaulting to
					// false.
					if (v instanceof CheckedTextView) {
						((CheckedTextView) v).setChecked(preferences.getBoolean(items.get(position), false));
					}

				}
			}
			return v;
		}
	}
}
