/*
 * Top-level settings menu. It inflates the list XML, and on start paints a light grey background
 * and routes each entry's click to the host's subcategory listener. The host is cast to
 * SettingFragmentActivity, so it must be one.
 */
package com.selrato.myowncalendar.preference;

import android.graphics.Color;
import android.preference.PreferenceScreen;
import android.view.View;

import com.selrato.common.preference.PreferenceListFragment;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;

public class SettingsMenuFragment
 extends  PreferenceListFragment
{

	public static SettingsMenuFragment newInstance(){
		return new SettingsMenuFragment();
	}
	public SettingsMenuFragment(){
		super();
		mXmlId = R.xml.pref_frag_list;
	}

	@Override
	public void onStart() {
		super.onStart();
		View v = this.getView();
		v.setBackgroundColor(Color.rgb(238, 238, 238));

		PreferenceScreen category = this.getPreferenceScreen();
		for(int i=0; i<category.getPreferenceCount(); ++i){
			category.getPreference(i).setOnPreferenceClickListener(((SettingFragmentActivity)getActivity()).getSubcategoryClickListener());
		}
	}
	
}
