package com.selrato.myowncalendar.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.preference.PreferenceControl;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

public class SelectSettingDialog extends DialogFragment {
	/**
	 * My app DialogFragment for Selecting widget ID of the widget configuration settings.
	 * <br/>also for selecting the setting id other widget settings reference.
	 * 
	 */
	public static final String TAG = "SelectSettingDialog";

	private SettingFragmentActivity settingActivity;
	/** reference id of the widgetId which called this dialog */
	int referenceId = 0;

	/** this is used for selecting 'other widget settings reference'. <br/>
	 * if not, it is used for selecting setting target widget for screen filter mostly. */
	boolean addSaved = true;
	/** listener object. set in 'onAttach' */
	OkCancelListener okCancelListener;

	int selectedPosition = -1;

	// UI widgets
	ViewPager viewPager;
	MyFragmentAdapter pagerAdapter;
	ImageView rightArrow;
	ImageView leftArrow;

	public static final String ID_BUNDLE = "widgetId";
	public static final String NAME_BUNDLE = "setting_name";

	public static final String BUNDLE_MY_ID = "my_id";
	public static final String BUNDLE_ADD_SAVED = "add_saved";


	/** message code on remove widget setting saved id */
	public static final int MSG_ON_REMOVED = 1;

	public static final int MSG_DELETE_SETTING = 1;

	private ProgressDialog progressDialog;
	private Handler messageHandler;

	/** Widget Id.
	 * @param myId the widget id currently selected.
	 */
	public static SelectSettingDialog newInstance(int myId) {
		return newInstance(myId, true);
	}

	/** Widget Id.
	 * @param myId the widget id currently selected.
	 * @param addSaved flag value. true mean called for add other widget setting id reference.
	 */
	public static SelectSettingDialog newInstance(int myId, boolean addSaved) {
		SelectSettingDialog f = new SelectSettingDialog();
		Bundle args = new Bundle();
		args.putInt(BUNDLE_MY_ID, myId);
		args.putBoolean(BUNDLE_ADD_SAVED, addSaved);
		f.setArguments(args);
		return f;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// The fields are filled when the arguments are set, not in onCreate, so addSaved is
		// already correct when onAttach picks the listener.
		referenceId = args.getInt(BUNDLE_MY_ID, 0);// default 0
		addSaved = args.getBoolean(BUNDLE_ADD_SAVED, true);// default true
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// With any other activity, no listener is set, and OK and Cancel only dismiss the dialog.
		if (activity instanceof SettingFragmentActivity) {
			if (addSaved) {
				okCancelListener = ((SettingFragmentActivity)activity).getSelectSettingDialogListener();
			}
			else {
				okCancelListener = ((SettingFragmentActivity)activity).getSelectWidgetDialogListener();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreateDialog(), because the style is applied when
		// the dialog is built.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light);
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if (addSaved) {// setting id reference
			dialog.setTitle(R.string.pref_title_reference_setting_id);
		}
		else {// target widget for screen filter
			dialog.setTitle(R.string.pref_title_target_widget_for_screen_filter);
		}
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.select_setting_dialog, null/*root*/);

		viewPager = (ViewPager) v.findViewById(R.id.view_pager);

		// set listener of ok button on view layout
		Button okButton = (Button) v.findViewById(R.id.dialog_button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v/*target view*/) {
				// If the list is empty, getWidgetId() returns 0 rather than throwing.
				if (okCancelListener != null) {
					okCancelListener.onDialogPositiveClick(
							pagerAdapter.getWidgetId(viewPager.getCurrentItem()));
				}
				dismiss();
			}
		});
		// set listener of cancel button on view layout
		Button cancelButton = (Button) v.findViewById(R.id.dialog_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v/*target view*/) {
				if (okCancelListener != null) {
					okCancelListener.onDialogNegativeClick(
							pagerAdapter.getWidgetId(viewPager.getCurrentItem()));
				}
				dismiss();
			}
		});

		// setup adapter and set it
		pagerAdapter = new MyFragmentAdapter(getChildFragmentManager(), getActivity(), referenceId);

		viewPager.setAdapter(pagerAdapter);
		leftArrow = (ImageView) v.findViewById(R.id.imageLeftArrow);
		// ImageView.setAlpha takes 0 to 255, so 120 is a bit under half opacity.
		leftArrow.setAlpha(120);
		// hide left arrow
		leftArrow.setVisibility(View.INVISIBLE);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int previousIndex = viewPager.getCurrentItem() - 1;
				viewPager.setCurrentItem(previousIndex, true);
				if (previousIndex <= 0) {// now left most view displayed
					leftArrow.setVisibility(View.INVISIBLE);
				}
			}
		});
		rightArrow = (ImageView) v.findViewById(R.id.imageRightArrow);
		rightArrow.setAlpha(120);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nextIndex = viewPager.getCurrentItem() + 1;
				viewPager.setCurrentItem(nextIndex, true);
				// Hides the right arrow when moving onto the last page. For example, with count 3,
				// going from 1 to 2 gives 2+1 >= 3. The opposite arrow is only restored by
				// updateArrows() when the scroll settles.
				if (nextIndex + 1 >= pagerAdapter.getCount()) {// +1 is for index -> now count
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}
		});
		// first time setup of the arrows
		updateArrows();
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// The arrows are refreshed at settling, which covers swipes as well as arrow
				// clicks.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					// On the pager scrolled SettlingState, (scrolled end)
					updateArrows();
				}
			}
		});
		return v;
	}

	final void updateArrows() {
		int nowIndex = viewPager.getCurrentItem();
		if (viewPager.getAdapter().getCount() == nowIndex + 1) {// at right most
			rightArrow.setVisibility(View.INVISIBLE);
		}
		else {
			rightArrow.setVisibility(View.VISIBLE);
		}
		if (nowIndex == 0) {// at left most
			leftArrow.setVisibility(View.INVISIBLE);
		}
		else {
			leftArrow.setVisibility(View.VISIBLE);
		}
	}

	public void removeView(int widgetId) {
		int currentIndex = viewPager.getCurrentItem();
		pagerAdapter.removeItem(widgetId);
		// Removing the final entry closes the dialog, since there is nothing left to pick.
		if (pagerAdapter.getCount() == 0) {// no more view
			dismiss();
		} else {
			int nextIndex;
			// When the last page was removed, the current index now equals the count and has to
			// step back. For example, with 3 pages at index 2, the count becomes 2, so the pager
			// moves to 1.
			if (currentIndex == pagerAdapter.getCount()) {
				nextIndex = currentIndex - 1;
			} else {
				nextIndex = currentIndex;
			}
			viewPager.setCurrentItem(nextIndex);
			updateArrows();
			viewPager.invalidate();
		}
	}

	public WidgetImageFragment newFragment(int widgetId, String settingName) {
		// fragment instances for send arguments to its TextView
		WidgetImageFragment f = new WidgetImageFragment();
		Bundle args = new Bundle();
		args.putInt(ID_BUNDLE, widgetId);
		args.putString(NAME_BUNDLE, settingName);
		f.setArguments(args);
		return f;
	}// newFragment() end

	/**
	 * Fragment for display single 'Clock Preview' images of widget. 
	 */
	@SuppressLint("ValidFragment")
	public static class WidgetImageFragment extends Fragment {
		public static final String TAG = "WidgetImageFragment";

		int widgetId;
		String settingName;
		WidgetViewControl widgetView;
		ImageView imageView;
		boolean fromSetting = false;
		/**
		 * flag for marked on delete process.<br/>
		 * if true on 'onDestroy()', it must do delete preference. (delete SharedPreference for Saved setting)
		 */
		boolean deleteSetting = false;

		@Override
		public void setArguments(Bundle args) {
			super.setArguments(args);
			// A null or empty name falls back to the id. For example, id 5 with no name shows
			// "Widget id: 5", and name "A" shows "Saved: A".
			widgetId = args.getInt(ID_BUNDLE, 0);// for initialize, default widget id is 0 (invalid)
			settingName = args.getString(NAME_BUNDLE);
			if (settingName == null || settingName.length() == 0) {
				settingName = "Widget id: "+widgetId;
			} else {
				settingName = "Saved: "+settingName;
			}
		}// setArguments() end

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}// onCreate() end

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, 
				Bundle savedInstanceState) {
			// The last two arguments ensure LayoutParams are inflated
			// properly.
			final Activity activity = getActivity();
			View rootView = inflater.inflate(R.layout.simple_image_fragment, container, false/*do not attach to parent*/);
			imageView = (ImageView) rootView.findViewById(R.id.image);
			// check that the WidgetView instance already exists
			widgetView = MyOwnCalendarProvider.getWidgetViewControl(widgetId);
			// A control already held by the provider is reused and left alone. Only one created
			// here is marked fromSetting, so that onDestroy disposes of it.
			if (widgetView == null) {
				// not exist yet. need new instance for getting Bitmap.
				widgetView = WidgetViewControl.getInstance(getActivity(), widgetId);
				if (widgetView != null) {
					widgetView.updateSetting();
					widgetView.updateClock();
					fromSetting = true;
				} else {
					LogUtil.e(TAG,"failed to get WidgetView from setting:"+widgetId);
				}
			}
			Bitmap bitmap = (widgetView == null ? null : widgetView.getClockBitmap());
			if (bitmap == null) {
				LogUtil.w(TAG,"failed to get bitmap:"+widgetId);
				Resources res = activity.getResources();
				imageView.setImageDrawable(res.getDrawable(R.drawable.transparentbackrepeat));
			}
			else {
				// get bitmap from widgetView
				imageView.setImageBitmap(bitmap);
			}

			TextView imageTitle = ((TextView)rootView.findViewById(R.id.imageTitle));
			imageTitle.setText(settingName);
			ImageButton deleteButton = (ImageButton)rootView.findViewById(R.id.deleteButton);
			// Only negative ids are saved settings, and only those pages get a working delete
			// button.
			if (widgetId < 0) {// only for saved name. delete available
				deleteButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						final SelectSettingDialog dialog = (SelectSettingDialog) getParentFragment();
						// The progress dialog is shown first and the removal is posted to the
						// handler, so the dialog is on screen before the pager is rebuilt. The
						// MSG_ON_REMOVED message then dismisses it. This needs messageHandler,
						// which is only created in onActivityCreated.
						dialog.progressDialog = ProgressDialog.show(activity, null, 
								activity.getString(R.string.setting_now), true, false);
						dialog.messageHandler.post(new Runnable() {
							@Override
							public void run() {
								// execute delete setting via the message handler
								dialog.removeView(widgetId);
								// set id for on remove confirm e.g. name of the saved setting
								Message msg = dialog.messageHandler.obtainMessage(MSG_ON_REMOVED, settingName);
								dialog.messageHandler.sendMessage(msg);
							}
						});
					}
				});
			} else {// default widget setting (each widget setting)
				// not display the saved setting delete button
				deleteButton.setVisibility(View.GONE);
			}
			return rootView;
		}// onCreateView() end

		public int getWidgetId() {
			return widgetId;
		}

		public String getName() {
			return settingName;
		}

		/** set value for selected or not. */
		public void setSelected(boolean select) {
			if (imageView != null) {
				imageView.setSelected(select);
			}
		}

		/** set delete preference flag. called from adapter's 'removeItem()' */
		public void setDeletePreference(boolean delete) {
			// The saved preference is deleted immediately, whatever value is passed in.
			deleteSetting = delete;
			// remove Preference for this deleted setting id
			PreferenceControl.deleteSavedSetting(widgetId);
		}

		@Override
		public void onDestroy() {
			// The same flag is passed for both delete arguments, so the control is only removed
			// together with its setting when this page was deleted.
			if (fromSetting && widgetView != null) {
				widgetView.delete(deleteSetting, deleteSetting);
			}
			super.onDestroy();
		}// onDestroy() end

		public boolean hasView(View view) {
			TextView tv = (TextView)view.findViewById(R.id.imageTitle);
			return tv != null && settingName.equals(tv.getText().toString());
		}
	}// InnerClass WidgetImageFragment end


	/**
	 * Fragment adapter
	 */
	public class MyFragmentAdapter extends FragmentStatePagerAdapter {
		SparseArray<String> savedNames;// for name of each saved setting. used when removed
		SparseArray<WidgetImageFragment> fragmentCache = new SparseArray<WidgetImageFragment>();
		/** 
		 * managing ArrayList for manage all widget id instances current enabled in list
		 */
		ArrayList<Integer> widgetIds;

		/**
		 * Constructor<br/>
		 * @param fm FragmentManager obtained from calling activity
		 * @param context context used for getting the setting ids
		 * @param myId reference id
		 */
		public MyFragmentAdapter(FragmentManager fm, Context context, int myId) {
			super(fm);
			if (addSaved) {// setting id reference
				widgetIds = PreferenceControl.getValidSettingIds(context, myId);
			}
			else {// target widget for screen filter
				widgetIds = PreferenceControl.getCurrentWidgetIds(context);
			}
		}

		/**
		 * Pages are matched to fragments by title text, so this relies on every page title in the
		 * list being distinct.
		 */
		@Override
		public boolean isViewFromObject(View view, Object fragment) {
			return ((WidgetImageFragment)fragment).hasView(view);
		}

		/**
		 * Always reporting POSITION_NONE makes the ViewPager drop and rebuild every page on
		 * notifyDataSetChanged(), so a removed id disappears and the later pages shift left.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return widgetIds.size();
		}

		@Override
		public Fragment getItem(int position) {
			WidgetImageFragment f;
			try {
				 // Fragments are cached per widget id. A detached one is replaced so that a page
				 // is never backed by a fragment that has lost its view.
				 f = fragmentCache.get(widgetIds.get(position));
				 if (f == null || f.isDetached()) {
					 f = newFragment(widgetIds.get(position), getItemName(position));
					 fragmentCache.put(widgetIds.get(position), f);
				 }
			} catch(Exception e) {// if error then return default fragment
				LogUtil.e("MyFragmentAdapter","ERROR in getItem:", e);
				// Any failure here yields a placeholder fragment with id 0 whose title becomes
				// "Saved: id: none", instead of leaving the pager without a page.
				f = newFragment(0, "id: none");
			}
			return f;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// override for check current destroying view object
			WidgetImageFragment f = (WidgetImageFragment)object;
			// get view from object
			View fView = f.getView();
			if (fView != null) {
				container.removeView(fView);
			}
			else {
				LogUtil.w("MyFragmentAdapter","fragment view is null");
			}
			// The fragment's view is removed from the container before the normal fragment removal
			// runs.
			super.destroyItem(container, position, object);
		}

		/**
		 * delete item from id
		 * @param widgetId
		 * @return the given widget id.
		 */
		public int removeItem(int widgetId) {
			// The order matters: mark the fragment for deletion, remove the fragment and its view,
			// then drop the id from the list and the cache before notifying. getCount() and
			// getItem() must no longer see the id when the pager rebuilds.
			WidgetImageFragment f = fragmentCache.get(widgetId);
			if (f == null) {// must not be!!
				f = newFragment(widgetId, savedNames.get(widgetId));
			}
			// set delete preference flag true
			f.setDeletePreference(true);
			// delete view from FragmentManager
			f.getFragmentManager().beginTransaction().remove(f).commit();
			// delete view from ViewPager
			viewPager.removeView(f.getView());
			// arrange WidgetIds
			int position = widgetIds.indexOf(widgetId);
			if (position >= 0 && widgetIds.remove(position) != null) {
				// removed from the list
			} else {
				LogUtil.w("MyFragmentAdapter","removeItem failed?: id:"+widgetId+", position:"+position);
			}
			fragmentCache.remove(widgetId);
			notifyDataSetChanged();

			return widgetId;
		}

		/** get widget id from position */
		public int getWidgetId(int position) {
			// Returns 0 for a position past the end of the list.
			return widgetIds.size() > position ? widgetIds.get(position) : 0;
		}

		/** get name from position */
		public String getItemName(int position) {
			// Saved names are loaded once, on first use. Id 0 and a missing name map to an empty
			// string, which the fragment turns into "Widget id: N".
			if (savedNames == null) {
				savedNames = PreferenceControl.getSavedSettingNames();
			}
			if (savedNames == null) {
				return "";
			}
			int widgetId = getWidgetId(position);
			return (widgetId != 0 ? savedNames.get(widgetId) : "");
		}
	} // inner class of MyFragmentAdapter


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity is cast without a check here, and onDismiss and the message handler depend
		// on it.
		settingActivity = (SettingFragmentActivity)getActivity();
		// my message handler
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == MSG_ON_REMOVED) {
					// remove confirm view of Crouton
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					settingActivity.showCrouton(
							Style.INFO, R.id.select_setting_root,
							R.string.removed_confirm, new Object[]{msg.obj});
				}
			}
		};

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This runs on every dismiss, including after OK, so the activity always receives
		// onDialogNegativeClick(0) after any positive click.
		super.onDismiss(dialog);
		// dialog done. notify dialog has done to Activity
		if (addSaved) {
			settingActivity.getSelectSettingDialogListener().onDialogNegativeClick(0);
		}
		else {
			settingActivity.getSelectWidgetDialogListener().onDialogNegativeClick(0);
		}
	}

	/** interface for implementing in the calling fragment */
	public interface OkCancelListener {
		public void onDialogPositiveClick(int referenceId);
		public void onDialogNegativeClick(int referenceId);
	}

}
