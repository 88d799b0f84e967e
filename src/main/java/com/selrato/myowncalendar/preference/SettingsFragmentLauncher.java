/*
 * Lets the user pick an app for each of four launcher slots drawn over a preview of a home-screen
 * widget, storing each choice per widget. setArguments records the widget id and provider class,
 * and onActivityCreated obtains a WidgetViewControl and, if needed, recovers the class name from
 * AppWidgetManager. onStart runs an AsyncTask that builds the app list and opens the widget's
 * preferences in the background, then restores the four slots on the UI thread. onResume scales
 * the preview and attaches the slot touch listener: a tap selects a slot, and a list click writes
 * the chosen package to it. onPause asks for a widget reconfigure, and onDestroy releases images
 * and the widget control.
 */
package com.selrato.myowncalendar.preference;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selrato.common.ApiHelper;
import com.selrato.common.data.AppList;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.DeviceUtil;
import com.selrato.common.util.DialogUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.widget.WidgetViewControl;

public class SettingsFragmentLauncher extends Fragment {

	protected SettingFragmentActivity mActivity;
	protected SharedPreferences mPreference;
	protected String mWidgetClassName;
	protected int mWidgetId;

	/**
	 * The two arrays are parallel by slot index: slot i keeps its package under
	 * pref_key_launcher[i], and its ImageView is found by using view_tag_launcher[i] as an id name
	 * with getIdentifier.
	 */
	public static final String[] pref_key_launcher = {"app-launcher1", "app-launcher2", "app-launcher3", "app-launcher4",};
	public static final String[] view_tag_launcher = {"launcher1", "launcher2", "launcher3", "launcher4",};

	/**
	 * One entry per slot, rebuilt in onPostExecute; a null entry means no package is stored or the
	 * stored package was not found in the adapter.
	 */
	MyArrayList<ActivityInfo> launcherInfos = new MyArrayList<ActivityInfo>();

	protected AppList mAppList;
	private AsyncTask<Void, Void, Void> loadTask;

	private WidgetViewControl widgetControl;
	FrameLayout clockFrame;
	ListView appListView;
	private LinearLayout editorRoot;

	/**
	 * Slot that list clicks write to; touch ACTION_UP changes it, and onPostExecute highlights it,
	 * so slot 0 starts highlighted.
	 */
	int selectedIndex = 0;

	/**
	 * Counts slots that are empty or hold this app's own package. The list click handler refuses
	 * any change that leaves it at zero or below, keeping at least one such slot.
	 */
	int restSettingCount = 0;

	/**
	 * Alpha 160 of 255 over a blue, drawn behind the selected slot.
	 */
	static final int highlightColor = Color.argb(160, 51, 181, 229);

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		try{
			if (args != null) {
				new StringBuilder("got data:").append(args.keySet());

				// An absent id falls back to INVALID_APPWIDGET_ID, which later stops
				// onActivityCreated from creating a widget control.
				mWidgetId = args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (args.containsKey("appWidgetProvider")) {
					mWidgetClassName = args.getString("appWidgetProvider");
				}

				new StringBuilder("create: for widgetId:").append(mWidgetId).append(", class:").append(mWidgetClassName);
			} else {
				LogUtil.e("SettingsFragmentLauncher", "savedInstanceState is null!");
			}
		}catch(Exception e){
			LogUtil.e("SettingsFragmentLauncher", "setArguments", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View root = inflater.inflate(R.layout.launcher_editor, container, false);
		try {
			editorRoot = (LinearLayout) root.findViewById(R.id.appEditorRoot);

			appListView = (ListView) editorRoot.findViewById(R.id.appListView);
		} catch (Exception e) {
			LogUtil.e("SettingsFragmentLauncher", "onCreateView:", e);
		}

		return root;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		try {

			// clockFrame holds the clock image and the four slot ImageViews; every later slot
			// lookup goes through it.
			clockFrame = (FrameLayout) root.findViewById(R.id.clockLayout);
		} catch (Exception e) {
			LogUtil.e("SettingsFragmentLauncher", "onViewCreated:", e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		try {

			mActivity = (SettingFragmentActivity) getActivity();

			// With an invalid id widgetControl stays null, so the preview setup in onResume and
			// the cleanup in onDestroy end in their catch blocks.
			if(mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
				widgetControl = WidgetViewControl.getInstance(mActivity, mWidgetId);
			}

			initVariables();
		} catch (Exception e) {
			LogUtil.e("SettingsFragmentLauncher", "onActivityCreated:" + e.getMessage(), e);
		}
	}

	/**
	 * Fills mWidgetClassName only when no provider class was passed in, by asking AppWidgetManager
	 * for the provider bound to mWidgetId; it stays null if the id has no provider. onPause passes
	 * this name to sendReconfigure.
	 */
	public void initVariables() {

		try {
			if (mWidgetClassName == null) {
				AppWidgetManager manager = AppWidgetManager.getInstance(mActivity);

				AppWidgetProviderInfo info = manager.getAppWidgetInfo(mWidgetId);
				if (info != null && info.provider != null) {

					mWidgetClassName = info.provider.getClassName();
					new StringBuilder("recreate: for widgetId:").append(mWidgetId).append(", class:").append(mWidgetClassName);
				}

			}
		} catch (Exception e) {
			LogUtil.e("SettingsFragmentLauncher", "initVariables:", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStart() {
		super.onStart();

		// onPreExecute shows the progress dialog, doInBackground sets mAppList, mPreference and
		// appAdapter, and onPostExecute then reads them on the UI thread, so the slots are
		// restored only after these fields exist.
		loadTask = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					mAppList = new AppList(mActivity.getApplicationContext(), mActivity.getPackageManager().getActivityInfo(mActivity.getComponentName(), 0));
					mPreference = MultiPreferences.getSharedPreference(mActivity.getApplicationContext(), mWidgetId);
					appAdapter = mAppList.getAdapter();

				} catch (Exception e) {
					LogUtil.e("SettingsFragmentLauncher", "onActivityCreated:" + e.getMessage(), e);
				}

				try {

					// The listener is only registered here; its body runs later on the UI thread
					// when a list row is clicked.
					appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							if (view.isEnabled()) {
								new StringBuilder("onItemClick:").append(position).append(", restSetting:").append(restSettingCount);
								try {

									ActivityInfo preInfo;
									ActivityInfo app;
									preInfo = launcherInfos.get(selectedIndex);
									app = appAdapter.getItem(position);

									new StringBuilder("pre:").append((preInfo != null) ? preInfo.packageName : "null").append(", cur:").append(app.packageName);
									boolean preAsHidden = false;
									boolean afterAsHidden = false;

									// Example: with restSettingCount at 1 and the selected slot
									// holding this app's package, picking another app gives 1 - 1
									// = 0, so the count is restored to 1 and the error dialog
									// shows; picking this app's package again gives 1 - 1 + 1 = 1
									// and is accepted.
									if ((preInfo == null || mActivity.getPackageName().equals(preInfo.packageName))) {
										preAsHidden = true;
									}

									if (mActivity.getPackageName().equals(app.packageName)) {
										afterAsHidden = true;
									}

									int preRestCount = restSettingCount;

									if (preAsHidden) {
										--restSettingCount;
									}
									if (afterAsHidden) {
										++restSettingCount;
									}
									if (restSettingCount <= 0) {
										restSettingCount = preRestCount;
										DialogUtil.showDialog(mActivity, mActivity.getString(R.string.title_error), mActivity.getString(R.string.explaination_at_least_one_setting));
									} else {
										// An accepted click updates the slot entry, its preview
										// icon and the stored package; commit writes the
										// preference synchronously before returning.
										launcherInfos.set(selectedIndex, app);
										ImageView imageView = (ImageView) clockFrame.findViewById(getResources().getIdentifier(view_tag_launcher[selectedIndex], "id", mActivity.getPackageName()));

										if (imageView != null) {
											imageView.setImageDrawable(appAdapter.getIcon(position));

											// setImageAlpha exists from API 16; older releases use
											// setAlpha with the same 0 to 255 value, here 190.
											if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
												imageView.setImageAlpha(190);
											} else {
												imageView.setAlpha(190);
											}
											imageView.invalidate();
										}

										if (app != null) {
											mPreference.edit().putString(pref_key_launcher[selectedIndex], app.packageName).commit();
										}

									}
								} catch (Exception e) {
									LogUtil.e("SettingsFragmentLauncher", "onItemClick:", e);
								}
							}
						}
					});
				} catch (Exception e) {
					LogUtil.e("SettingsFragmentLauncher", "onStart:", e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute((Void) result);

				appListView.setAdapter(appAdapter);
				appListView.postInvalidate();

				PackageManager pm = mActivity.getPackageManager();

				try {

					// Clearing keeps launcherInfos at exactly four entries whose indices match the
					// slots, even when onStart runs again.
					if (launcherInfos.size() > 0) {
						launcherInfos.clear();
					}
					restSettingCount = 0;

					for (int i = 0; i < pref_key_launcher.length; i++) {

						String pkgName = mPreference.getString(pref_key_launcher[i], null);
						new StringBuilder("packageName:").append(mActivity.getPackageName()).append(", pkg:").append(pkgName);

						ActivityInfo info = (pkgName == null) ? null : appAdapter.findInfoFromPackageName(pkgName);

						// A slot whose app is gone counts as empty, as a click on the list takes it.
						if (info == null || mActivity.getPackageName().equals(pkgName)) {
							++restSettingCount;
						}

						launcherInfos.add(info);

						ImageView appView = (ImageView) clockFrame.findViewById(getResources().getIdentifier(view_tag_launcher[i], "id", mActivity.getPackageName()));

						// Reapplying the highlight from selectedIndex keeps the chosen slot marked
						// after the fragment restarts.
						if (selectedIndex == i) {
							appView.setBackgroundColor(highlightColor);
						} else {
							appView.setBackgroundColor(Color.TRANSPARENT);
						}

						// A found app shows its own icon; an empty or missing slot shows this
						// application's icon.
						if (info != null && pm != null) {
							appView.setImageDrawable(info.loadIcon(pm));
						} else if (info == null) {
							appView.setImageDrawable(mActivity.getApplicationInfo().loadIcon(pm));
						}
					}

				} catch (Exception e) {
					LogUtil.e("SettingsFragmentLauncher", "restorePreference", e);
				}

				clockFrame.invalidate();

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mActivity, R.string.explanation_appLauncher, Toast.LENGTH_LONG).show();
					}
				});

				// Dismisses the progress dialog shown in onPreExecute.
				mActivity.throwDismissProgressDialogMessage();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				mActivity.showProgressDialog();

			}
		};

		loadTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			Point widgetSize = widgetControl.getWidgetSize();

			new StringBuilder("widget size:").append(widgetSize);
			// The preview must fit the view width and 1/2.5 of its height. Example: a 1080x1600
			// view and a 400x200 widget give scaleX 2.7 and scaleY 1600/2.5/200 = 3.2, so scale is
			// 2.7 and the preview is placed at 1080x540.
			float scaleX = (float) getView().getWidth() / (float) widgetSize.x;
			float scaleY = getView().getHeight() / 2.5f / (float) widgetSize.y;

			// Before layout the view measures 0, which makes the product zero, so the display size
			// is used instead.
			if (scaleX * scaleY == 0.0f) {//scaling failed

				Point display = DeviceUtil.getDisplaySize(mActivity);

				scaleX = ((float) (display.x)) / (float) widgetSize.x;
				scaleY = display.y / 2.5f / (float) widgetSize.y;
			}

			float scale = scaleX < scaleY ? scaleX : scaleY;//scaling factor

			// Adding 0.5 before the int cast rounds to the nearest pixel; a non-positive scale
			// keeps the widget's own size.
			int placedX = scale > 0 ? (int) ((float) widgetSize.x * scale + 0.5f) : widgetSize.x;
			int placedY = scale > 0 ? (int) ((float) widgetSize.y * scale + 0.5f) : widgetSize.y;

			Point placedSize = new Point(placedX, placedY);

			new StringBuilder("placed widget size:").append(placedSize);

			if (scale == 0.0f) {
				new StringBuilder("invalid scale. set original size:").append(widgetSize);

			}

			ImageView imageView = (ImageView) clockFrame.findViewById(R.id.clockImageView);
			// The bitmap is taken only after the size is set and the setting and clock updates are
			// run.
			widgetControl.setWidgetSize(placedSize.x, placedSize.y, false, true);
			widgetControl.updateSetting();
			widgetControl.updateClock();
			imageView.setImageBitmap(widgetControl.getClockBitmap());

			FrameLayout.LayoutParams wdParam = new FrameLayout.LayoutParams(placedSize.x, placedSize.y, Gravity.CENTER_HORIZONTAL);
			imageView.setLayoutParams(wdParam);

			for (int i = 0; i < view_tag_launcher.length; i++) {
				ImageView view = (ImageView) clockFrame.findViewById(getResources().getIdentifier(view_tag_launcher[i], "id", mActivity.getPackageName()));
				// Each slot gets half the placed width and height with weight 1 in its
				// LinearLayout.
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(placedSize.x / 2, placedSize.y / 2, 1.0f);
				view.setLayoutParams(param);

				view.setOnTouchListener(touchListener);

			}

			clockFrame.invalidate();
			Toast.makeText(mActivity, mActivity.getString(R.string.explanation_appLauncher), Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			LogUtil.e("SettingsFragmentLauncher", "setWidgetEditView:", e);
		}
	}

	@Override
	public void onPause() {
		try {

			// Runs on every pause so the widget is rebuilt with the packages saved here;
			// cancel(true) interrupts a load that is still running.
			PreferenceControl.sendReconfigure(getActivity(), mWidgetId, mWidgetClassName);

			if (loadTask != null && !loadTask.isCancelled()) {
				loadTask.cancel(true);
			}

		} catch (Exception e) {
			LogUtil.e("SettingsFragmentLauncher", "onPause:", e);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			((ImageView) clockFrame.findViewById(R.id.clockImageView)).setImageBitmap(null);
			
			// Clearing the drawables stops the slot views from holding app icons after the
			// fragment is destroyed.
			for (int i = 0; i < pref_key_launcher.length; i++) {
				(((ImageView) clockFrame.findViewById(getResources().getIdentifier(view_tag_launcher[i], "id", mActivity.getPackageName())))).setImageDrawable(null);
			}
			
		
			widgetControl.delete(false, false);
			
		} catch (Exception e) {
			LogUtil.e("SettingsFragmentLauncher", "onDestroy:", e);
		}

	}

	AppList.AppListAdapter appAdapter;
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			try {

				ImageView image = (ImageView) view;

				// The tag must be a numeric string starting at 1, so tag "1" selects slot 0; a
				// missing or non-numeric tag throws, is logged, and the event is not consumed.
				int index = Integer.valueOf((String) image.getTag()) - 1;
				switch (event.getAction()) {

				// Only ACTION_UP changes the selection; returning true consumes the down event so
				// the rest of the gesture reaches this listener.
				case MotionEvent.ACTION_DOWN:
					break;

				case MotionEvent.ACTION_UP:

					try {
						for (int i = 0; i < view_tag_launcher.length; i++) {
							ImageView imageView = (ImageView) clockFrame.findViewById(getResources().getIdentifier(view_tag_launcher[i], "id", mActivity.getPackageName()));
							imageView.setBackgroundColor(Color.TRANSPARENT);
						}
					} catch (Exception e) {
						LogUtil.e("SettingsFragmentLauncher", "resetHighlight:", e);
					}

					image.setBackgroundColor(highlightColor);
					selectedIndex = index;

					break;
				case MotionEvent.ACTION_MOVE:
					break;
				// A cancelled gesture clears this slot's highlight but leaves selectedIndex
				// unchanged.
				case MotionEvent.ACTION_CANCEL:
					image.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return true;
			} catch (Exception e) {
				LogUtil.e("SettingsFragmentLauncher", "onTouch:", e);
			}
			return false;
		}
	};

}
