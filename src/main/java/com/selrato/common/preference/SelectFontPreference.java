/*
 * Shows a preference that, when clicked, opens an alert dialog containing a single-choice list of
 * fonts supplied by a FontListAdapter, and stores the chosen font path under the preference key.
 * The click listener is installed in onBindView. Each click re-reads the saved path, builds a
 * fresh LinearLayout and ListView through buildLayout, and creates a new dialog. The adapter's
 * additional item callback writes the adapter's current path to the shared preferences and
 * dismisses the dialog held in the dialog field. Cancel only copies that path into mFontPath
 * without saving it. When mStyleResId, read from the "dialogStyle" attribute, is nonzero, it
 * themes both the dialog and the adapter.
 */
package com.selrato.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrato.common.data.FontListAdapter;
import com.selrato.common.util.LogUtil;

import javax.annotation.Nonnull;

public class SelectFontPreference extends Preference {

	protected int mStyleResId;
	protected String mFontPath;
	protected View.OnClickListener mRemoveButtonListener;
	private AlertDialog dialog;
	// ダイアログ上で保持しているListView
	protected ListView mListView;
	// ListView上に置くAdapter
	FontListAdapter adapter;
	// ダイアログに表示するview
	LinearLayout layout;
	private String text;

	public SelectFontPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (attrs != null) {
			// The attribute is read with a null namespace and defaults to 0, and 0 means later
			// code uses the plain context with no ContextThemeWrapper.
			mStyleResId = attrs.getAttributeIntValue(null, "dialogStyle", 0);
		}
	}

	public SelectFontPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			mStyleResId = attrs.getAttributeIntValue(null, "dialogStyle", 0);
		}
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		// Kept in mFontPath so that onSetInitialValue can use it as the fallback when nothing has
		// been persisted yet.
		mFontPath = a.getString(index);
		return mFontPath;
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		if (restoreValue) {
			mFontPath = getPersistedString(mFontPath);
		} else {
			mFontPath = (String) defaultValue;
			persistString(mFontPath);
		}
	}

	@Override
	protected void onBindView(final @Nonnull View view) {
		super.onBindView(view);
		try {
			setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference p) {
					try {
						Context context = getContext();
						Context wrapper;
						// 保存済みのフォントパスを取得
						mFontPath = getSetting();

						if (mStyleResId == 0) {
							wrapper = context;
						} else {
							wrapper = new ContextThemeWrapper(context, mStyleResId);
						}
						// Cancel copies the adapter's current path into mFontPath but does not
						// write it to the shared preferences, so the stored value is unchanged.
						final AlertDialog.Builder builder = new AlertDialog.Builder(wrapper)
								.setNegativeButton(android.R.string.cancel
										, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int which) {
												if (SelectFontPreference.this.adapter != null)
													mFontPath = SelectFontPreference.this.adapter.getCurrentFontpath();
												dialog.dismiss();
											}
										});
						builder.setTitle(getTitle());
						builder.setIcon(android.R.drawable.ic_menu_more);
						layout = new LinearLayout(context);
						layout.setOrientation(LinearLayout.VERTICAL);
						final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						layout.setLayoutParams(lp);

						builder.setView(layout);
						// The builder holds the same layout object, so the list added here after
						// setView still appears in the dialog.
						buildLayout(context, layout);
						layout.invalidate();
						// The dialog field is assigned only here, after buildLayout, but the item
						// callback reads the field when it fires, so by then it refers to this
						// dialog.
						dialog = builder.create();
						dialog.show();
					} catch (final Exception e) {
						LogUtil.e("SelectFontPreference", "erro on opendialog", e);
					}
					// Returning false reports the click as not handled, so the Preference's own
					// click handling still proceeds.
					return false;
				}
			});
		} catch (final Exception e) {
			LogUtil.e("SelectFontPreference", "onBindView", e);
		}
	}

	/**
	 * SharedPreference上で保存したフォントパスを取得する。
	 * @return フォントパス SharedPreferenceが取得できない場合はnullを返す。
	 */
	public String getSetting() {
		final SharedPreferences sharedPreferences = getSharedPreferences();
		if (sharedPreferences == null) {
			return null;
		}
		// When the key has never been stored this returns an empty string, not null; null means
		// only that no SharedPreferences are available.
		return sharedPreferences.getString(getKey(), "");
	}


	/**
	 * フォント一覧のAdapterに渡す文字列
	 * @param text Adapterに設定する文字列
	 */
	public void setText(final String text) {
		this.text = text;
	}

	public void setOnRemoveButtonListener(final View.OnClickListener mRemoveButtonListener) {
		this.mRemoveButtonListener = mRemoveButtonListener;
	}

	protected void buildLayout(final Context context, final LinearLayout parent) {
		mListView = new ListView(context);

		parent.addView(mListView);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A new adapter is made on every dialog opening, built with the mFontPath that the click
		// handler has just reloaded from storage.
		adapter = getFontListAdapter(context);
		if (this.text != null) {
			adapter.setText(this.text);
		}
		adapter.setOnRemoveButtonListener(mRemoveButtonListener);
		mListView.setAdapter(adapter);
		adapter.setOnAdditionalItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Saving happens only in this callback, which commits synchronously and then
				// closes the dialog if it exists.
				if (SelectFontPreference.this.adapter != null)
					mFontPath = SelectFontPreference.this.adapter.getCurrentFontpath();
				final SharedPreferences.Editor editor = getEditor();
				if (editor != null) {
					editor.putString(getKey(), mFontPath);
					editor.commit();
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		// Row clicks are handed to the listener the adapter provides; the saving code above runs
		// only when the adapter invokes its additional item click listener.
		mListView.setOnItemClickListener(adapter.getItemClickListener());
	}

	public FontListAdapter getFontListAdapter(final Context context) {
		final Context wrapperContext;
		if (mStyleResId == 0) {
			wrapperContext = context;
		} else {
			wrapperContext = new ContextThemeWrapper(context, mStyleResId);
		}
		return new FontListAdapter(wrapperContext, mFontPath);
	}

}
