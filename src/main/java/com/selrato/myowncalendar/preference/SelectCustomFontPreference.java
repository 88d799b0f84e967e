/*
 * Font-picker preference that lists the fonts found by FontUtil plus a user-kept list held by
 * PreferenceControl, shown with a light dialog theme. Picking a file that is not already in the
 * adapter adds its absolute path to that list. The remove button deletes the name carried in its
 * view tag.
 */
package com.selrato.myowncalendar.preference;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.selrato.common.data.FontListAdapter;
import com.selrato.common.preference.SelectFontPreference;
import com.selrato.common.util.FontUtil;
import com.selrato.common.view.FileListDialog;
import com.selrato.myowncalendar.R;

import java.io.File;
import java.util.ArrayList;

public class SelectCustomFontPreference extends SelectFontPreference {
	View.OnClickListener removeButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String selectedFileName = null;
			// The tag is either a Pair whose second element is the file name, or the name itself.
			// A null name removes nothing.
			if (v.getTag() instanceof Pair) {
				selectedFileName = (String) ((Pair<?, ?>)v.getTag()).second;
			} else {
				selectedFileName = (String) v.getTag();
			}
			if (null != selectedFileName) {
				PreferenceControl.removeFontFromList(selectedFileName);
			}
		}
	};
	public SelectCustomFontPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mStyleResId = R.style.AppTheme_LightDialog;
		setOnRemoveButtonListener(removeButtonListener);
	}

	public SelectCustomFontPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStyleResId = R.style.AppTheme_LightDialog;
		setOnRemoveButtonListener(removeButtonListener);
	}

	@Override
	public FontListAdapter getFontListAdapter(Context context) {
		final FontListAdapter adapter = new FontListAdapter(context, mFontPath,
				getFontNames(context, "ttf"));
		adapter.setOnSelectFileListener(new FileListDialog.OnFileListDialogListener() {
			@Override
			public boolean onClickFileList(Dialog dialog, File file) {
				// Duplicates are detected by absolute path, so a file already listed is not added
				// again.
				if (adapter.getPosition(file.getAbsolutePath()) < 0) {
					PreferenceControl.addFontToList(file.getAbsolutePath());
				}
				return true;
			}
		});
		return adapter;
	}
	public static ArrayList<String> getFontNames(Context context, String extension) {
	    ArrayList<String> tfList = FontUtil.getFontNames(context, extension);
	    ArrayList<String> addList = PreferenceControl.getAdditionalFontList();
		// Built-in fonts come first, then the added ones. The two lists are appended without
		// removing duplicates.
		tfList.addAll(addList);
		return tfList;
	}
}
