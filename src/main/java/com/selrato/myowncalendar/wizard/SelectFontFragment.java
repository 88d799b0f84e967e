/*
 * A wizard page that lets the user choose the text font and toggle a drop shadow, storing them in
 * shared preferences under "pref_key_text_font" and "pref_key_font_use_drop_shadow" and calling
 * updateSettingAndView after each change. buildUI only finds the list and checkbox and attaches
 * the checkbox listener. onStart depends on those views: it restores the checkbox, builds a new
 * font adapter from the stored font and the ttf font names, and wires the adapter's remove,
 * item-click and file-pick callbacks. Adding and removing fonts goes through PreferenceControl. In
 * this class the adapter is refilled only by the web-font listener.
 */
package com.selrato.myowncalendar.wizard;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrato.common.data.FontListAdapter;
import com.selrato.common.view.FileListDialog;
import com.selrato.common.widget.DLFontSelectorFragment;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingActivityBase;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.preference.SelectCustomFontPreference;
import com.selrato.myowncalendar.preference.SettingsFragmentAppearance;

import java.io.File;

public class SelectFontFragment extends InitialWizardFragmentBase {
    private CheckBox shadowCheckBox;
    private ListView fontListView;

    private FontListAdapter fontAdapter;

    /**
     * The font path comes from the clicked view's tag; a view without a tag is ignored.
     */
    View.OnClickListener removeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String path = (String) v.getTag();
            if (path != null) {
                PreferenceControl.removeFontFromList(path);
            }
        }
    };

    /**
     * Fills the view name and layout id fields inherited from the base class before any view is
     * built.
     */
    public SelectFontFragment() {
        super.mViewName = "select_font";
        super.mLayoutId = R.layout.wizard_font_selector;
    }

    @Override
    protected View buildUI(View rootView) {
        ViewGroup root = (ViewGroup) super.buildUI(rootView);

        fontListView = (ListView) root.findViewById(R.id.fontListView);
        shadowCheckBox = (CheckBox) root.findViewById(R.id.drowShadowCheckbox);
        shadowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(final CompoundButton buttonView,
                                                                                   final boolean isChecked) {
                                                          // The value is committed before updateSettingAndView
                                                          // runs, so the preference already holds the new
                                                          // state when the view is refreshed.
                                                          mSharedPreferences.edit().putBoolean("pref_key_font_use_drop_shadow",
                                                                  isChecked).commit();
                                                          updateSettingAndView();
                                                      }
                                                  }

        );

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the stored value differs from the checkbox's current state, setChecked fires the
        // listener above, which writes the same value back and refreshes the view.
        shadowCheckBox.setChecked(mSharedPreferences.getBoolean("pref_key_font_use_drop_shadow", false));

        Button webfontButton = mAquery.id(R.id.fromWebFontButton).getButton();
        DLFontSelectorFragment.setViewName("wizard/WebFontSetting");
        webfontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The callback refills the adapter with the current ttf names only when
                // "pref_key_list_web_font" changes. updateSettingAndView below runs right after
                // the web-font screen is launched, not when the user leaves it.
                SettingsFragmentAppearance.bootWebFontSelectFragment((SettingActivityBase) getActivity(), mWidgetId, new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                        if (key.equals("pref_key_list_web_font")) {
                            fontAdapter.clear();
                            fontAdapter.addAll(SelectCustomFontPreference.getFontNames(getActivity(), "ttf"));
                            fontListView.invalidate();
                        }
                    }
                });

                updateSettingAndView();
            }
        });

        // A new adapter is created on every start, with the stored font name, or null when none is
        // stored. fontAdapter stays null until the first onStart, so the web-font callback can
        // only use it after that.
        fontAdapter = new FontListAdapter(getActivity(), mSharedPreferences.getString("pref_key_text_font", null),
                SelectCustomFontPreference
                        .getFontNames(getActivity(), "ttf"));

        fontAdapter.setOnRemoveButtonListener(removeButtonListener);

        fontAdapter.setOnAdditionalItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> listAdapter, final View view, final int position, final long id) {
                // Assumes each row is a LinearLayout holding a CheckedTextView with id text1; any
                // other row layout makes these casts throw.
                LinearLayout layout = (LinearLayout) view;
                CheckedTextView ctv = (CheckedTextView) layout.findViewById(R.id.text1);
                new StringBuilder("select(").append(position).append("):").append((Object) ctv.getText());
                ctv.setChecked(true);
                fontListView.setItemChecked(position, true);
                // The stored name is the adapter item at the clicked position, read back through
                // the list view.
                String fname = (String) fontListView.getItemAtPosition(position);
                mSharedPreferences.edit().putString("pref_key_text_font", fname).commit();
                updateSettingAndView();
            }
        });

        fontAdapter.setOnSelectFileListener(new FileListDialog.OnFileListDialogListener() {
            @Override
            public boolean onClickFileList(final Dialog dialog, final File file) {
                // A negative position means the path is not yet in the adapter, so picking a font
                // already listed adds nothing.
                if (fontAdapter.getPosition(file.getAbsolutePath()) < 0) {
                    PreferenceControl.addFontToList(file.getAbsolutePath());
                }
                return true;
            }
        });

        fontListView.setAdapter(fontAdapter);
        // Item clicks go to the listener the adapter supplies, not to a listener defined in this
        // class.
        fontListView.setOnItemClickListener(fontAdapter.getItemClickListener());

        new StringBuilder("font count:").append(fontAdapter.getCount()).append(", checked:").append(fontListView.getCheckedItemPosition());
    }

}
