/*
 * Hosts a drag-and-drop layout editor for one home-screen widget's custom clock: a scaled preview
 * of the widget sits above a checkable list of parts. The widget id and provider class arrive
 * through setArguments, and the widget id must be valid before onViewCreated, which is the only
 * place the WidgetViewControl is made. onActivityCreated sets mActivity, onStart then builds the
 * CustomLayoutHandler and its CustomPreference, and onResume and onPause use them. Editing happens
 * on the handler, which is shared with PositionRect and the view control. Positions are written
 * back to preferences, followed by a reconfigure request, when Preview is pressed, when the custom
 * clock is switched off and on every pause.
 */
package com.selrato.myowncalendar.preference;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selrato.common.ApiHelper;
import com.selrato.common.util.DeviceUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingFragmentActivity;
import com.selrato.myowncalendar.widget.WidgetViewControl;

public class SettingsFragmentLayout extends Fragment {
	private static final String TAG = "SettingsFragmentLayout";

	protected SettingFragmentActivity mActivity;

	protected int mWidgetId;

	protected String mWidgetClassName;

	protected CustomPreferenceControl mCustomPreference;

	private LinearLayout	editorRoot;

	private FrameLayout mWidgetFrame;

	private ListView partsList;

	private WidgetViewControl mWidgetViewControl;

	private CustomLayoutHandler mLayoutHandler;

	/**
	 * argsを受け取って設定を取り出します
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if(args!=null) {
			LogUtil.d(TAG, ()->"got data:"+args.keySet());
			// A missing id leaves INVALID_APPWIDGET_ID, which stops onViewCreated from making a
			// view control; a missing provider class leaves the name null until setControls looks
			// it up.
			mWidgetId = args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			if(args.containsKey("appWidgetProvider")) {
				mWidgetClassName = args.getString("appWidgetProvider");
			}

			LogUtil.d(TAG, ()->"create: for widgetId:"+mWidgetId+", class:"+mWidgetClassName);
		} else {
			LogUtil.e(TAG, "savedInstanceState is null!");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.layout_editor, container, false);

		editorRoot = (LinearLayout) rootView.findViewById(R.id.LayoutEditorRoot);
		partsList = (ListView) editorRoot.findViewById(R.id.PartsListView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// layoutWidgetView and the preview button dereference mWidgetViewControl, so both need
		// this branch to have run.
		if(mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			mWidgetViewControl = WidgetViewControl.getInstance(view.getContext(), mWidgetId);
			mWidgetViewControl.updateSetting();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (SettingFragmentActivity) getActivity();
	}

	/**
	 * Positions are stored before the reconfigure request, then the same handler is handed to the
	 * view control and the editor root is invalidated to redraw.
	 */
	private View.OnClickListener previewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mLayoutHandler.storePositionToPreference();
			PreferenceControl.sendReconfigure(mActivity, mWidgetId, mWidgetClassName, true);
			mWidgetViewControl.setCustomLayoutHandler(mLayoutHandler);
			editorRoot.invalidate();
		}
	};

	/**
	 * A new handler is built on every onStart and registered as PositionRect's static handler;
	 * mCustomPreference is taken from it, so the list adapter and the layout share one state.
	 */
	public synchronized void setControls() {
		mLayoutHandler = new CustomLayoutHandler(mActivity, mWidgetId);
		mLayoutHandler.setInEditor(true);
		PositionRect.setCustomHandler(mLayoutHandler);

		//--- CustomPreference
		mCustomPreference = mLayoutHandler.getCustomPreference();

		// With an unknown id, getAppWidgetInfo returns null and the class name stays null, which
		// is then what the reconfigure requests carry.
		if(mWidgetClassName == null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(mActivity);
			AppWidgetProviderInfo providerInfo = mgr.getAppWidgetInfo(mWidgetId);
			if(providerInfo!=null && providerInfo.provider!=null) {
				mWidgetClassName = providerInfo.provider.getClassName();
				LogUtil.d(TAG, ()->"recreate: for widgetId:"+mWidgetId+", class:"+mWidgetClassName);
			}
		}

		//--- Preview Button
		Button btn = (Button) editorRoot.findViewById(R.id.PreviewButton);
		btn.setOnClickListener(previewClickListener);
	}

	@Override
	public synchronized void onStart() {
		super.onStart();
		try {
			setControls();

			partsList.setAdapter(mCustomPreference.getAdapter());
			partsList.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// In digital-clock mode the part rows are disabled, so their clicks are
					// ignored here.
					if(!view.isEnabled())
						return;

					try {
						// The row is toggled first, so every later isChecked call sees the new
						// state.
						CheckedTextView ctv = (CheckedTextView) view;
						ctv.toggle();
						mCustomPreference.onSetChecked(position, ctv.isChecked());

						String key = (String) parent.getAdapter().getItem(position);
						if(!key.equals("pref_key_is_custom_clock")) {
							mLayoutHandler.setPartsDisplay(key, ctv.isChecked());
						} else {
							if(ctv.isChecked()) {
								// カスタム時計
								mCustomPreference.setCustomClock(true);
								// Child 0 is skipped and stays enabled while the rows after it are
								// switched; getChildCount counts only rows currently on screen,
								// not every adapter item.
								for(int i=1;i<partsList.getChildCount();i++) {
									partsList.getChildAt(i).setEnabled(true);
								}
								// layoutWidgetView puts the preview frame at the top of editorRoot
								// before the widget is reconfigured and every part is laid out.
								layoutWidgetView();
								PreferenceControl.sendReconfigure(getActivity(), mWidgetId, mWidgetClassName);
								mLayoutHandler.layoutAll();
							} else {
								// デジタル時計
								mCustomPreference.setCustomClock(false);

								// Positions are saved while the preview still exists, before it is
								// removed below.
								mLayoutHandler.storePositionToPreference();
								for(int i=1;i<partsList.getChildCount();i++) {
									partsList.getChildAt(i).setEnabled(false);
								}
								PreferenceControl.sendReconfigure(getActivity(), mWidgetId, mWidgetClassName);
								editorRoot.removeView(mWidgetFrame);
							}
						}
					} catch(Exception ex) {
						LogUtil.e(TAG, "onItemClick:", ex);
						mActivity.sendException(TAG+"::onItemClick", ex, false);
					}

				}
			});
		} catch(Exception ex) {
			LogUtil.e(TAG, "onStart:", ex);
			mActivity.sendException(TAG+"::onStart", ex, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// onPause clears the editor flag, so it is set again each time the fragment returns.
			mLayoutHandler.setInEditor(true);

			if(mCustomPreference.isCustomClock()) {
				// カスタム時計のとき
				layoutWidgetView();
			}

			// WidgetViewControlにリスナを登録
			WidgetViewControl wvc = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);
			if(wvc!=null) {
				// After each widget settings update, the handler is pushed back into PositionRect;
				// onPause detaches this listener.
				wvc.setOnAfterUpdateListener(new WidgetViewControl.OnAfterUpdateListener(){

					@Override
					public void onAfterUpdateSetting() {
						mLayoutHandler.setLayoutHandlerToPositionRect();
					}});
			}
			mLayoutHandler.layoutAll();
		} catch(Exception ex) {
			LogUtil.e(TAG, "onResume:", ex);
			mActivity.sendException(TAG+"::onResume", ex, true);
		}
	}

	@Override
	public void onPause() {
		try {
			// The order matters: positions are stored while still in editor mode, the flag is
			// cleared, and only then is the widget asked to reconfigure.
			mLayoutHandler.storePositionToPreference();

			mLayoutHandler.setInEditor(false);
			PreferenceControl.sendReconfigure(this.getActivity(), mWidgetId, mWidgetClassName);

			WidgetViewControl wvc = MyOwnCalendarProvider.getWidgetViewControl(mWidgetId);
			if(wvc!=null) {
				wvc.setOnAfterUpdateListener(null); // detach listener
			}
		} catch(Exception ex) {
			LogUtil.e(TAG, "onResume:", ex);
			mActivity.sendException(TAG+"::onPause", ex, true);
		}
		// The superclass call comes after the work, so the handler and view control are still
		// usable above.
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Without a widget id no view control was made.
		if (mWidgetViewControl != null) {
			// Releases the view control made in onViewCreated.
			mWidgetViewControl.delete(false, false);
		}
	}

	/**
	 * Scales the widget to fit the fragment's full width and 1/2.5 of its height, keeping the
	 * smaller factor. Example: view 1080x1500, widget 400x200 gives scaleW 2.7 and scaleH 600/200
	 * = 3.0, so scale 2.7 and a placed size of 1080x540 after rounding.
	 */
	@SuppressLint("NewApi")
	private synchronized void layoutWidgetView() {
		Point	workSize = mWidgetViewControl.getWidgetSize();
		LogUtil.d(TAG, ()->"widget size:"+workSize);
		// Scaleを得る
		float scaleW = getView().getWidth() / (float)workSize.x;
		float scaleH = (getView().getHeight() / 2.5f) / (float)workSize.y;
		// A zero width or height means the view is not laid out yet, so the display size is used
		// the same way instead.
		if(scaleW * scaleH == 0.0f) {
			Point p = DeviceUtil.getDisplaySize(mActivity);
			LogUtil.d(TAG, ()->"getDisplaySize: width:"+p.x+", height:"+p.y+"(divided by *2.5)");
			scaleW = p.x *1.0f / (float)(workSize.x);
			scaleH = (p.y / 2.5f) / (float)workSize.y;
		}
		float scale = scaleW < scaleH? scaleW: scaleH;
		// A non-positive scale keeps the widget's own size.
		Point placedSize = new Point(
				(scale>0? (int)((workSize.x * scale) + 0.5f): workSize.x),
				(scale>0? (int)((workSize.y * scale) + 0.5f): workSize.y)
				);
		LogUtil.d(TAG, ()->"placed widget size:"+placedSize);

		if(scale==0) LogUtil.d(TAG, ()->"invalid scale. set original size:"+workSize);

		mWidgetViewControl.setCustomLayoutHandler(mLayoutHandler);
		mWidgetViewControl.setWidgetSize(placedSize.x, placedSize.y, false, true);
		mWidgetFrame = mWidgetViewControl.getView();
		final int wm = WindowManager.LayoutParams.WRAP_CONTENT;
		mWidgetFrame.setOnTouchListener(mLayoutHandler.layoutTouchListener);
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(wm,wm);
		frameParams.width	= placedSize.x;
		frameParams.height	= placedSize.y;
		frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

		// Adding a view that already has a parent throws, so the frame is added only once, at
		// index 0 above the list.
		if(mWidgetFrame.getParent()==null && editorRoot.getChildAt(0)!= mWidgetFrame) {
			try {
				editorRoot.addView(mWidgetFrame, 0, frameParams);
			}catch(Exception ex) {
				LogUtil.w(TAG, "error on add view:", ex);
			}
		}

		// フレームの背景に囲み線を追加
		if(ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
			mWidgetFrame.setBackground(mActivity.getResources().getDrawable(R.drawable.bordered_frame));
		}else {
			mWidgetFrame.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.bordered_frame));
		}

		String layoutStr = String.format("EditorView Layout:[%d, %d][%d, %d]",
				mWidgetFrame.getLeft(), mWidgetFrame.getTop(),
				mWidgetFrame.getRight(), mWidgetFrame.getBottom());
		LogUtil.d(TAG, ()->layoutStr);

		if(mWidgetFrame!=null) {
			LogUtil.d(TAG, ()->"size:"+mWidgetFrame.getMeasuredWidth()+","+mWidgetFrame.getMeasuredHeight());
			// The frame's real params are frameParams if it was just added, or its earlier ones if
			// already attached; the widget is resized to them so positions restore against that
			// size.
			ViewGroup.LayoutParams layoutParams = mWidgetFrame.getLayoutParams();
			if(layoutParams!=null) {
				LogUtil.d(TAG, ()->"layout size:"+layoutParams.width+","+layoutParams.height);
				placedSize.x = layoutParams.width;
				placedSize.y = layoutParams.height;
				mWidgetViewControl.setWidgetSize(placedSize.x, placedSize.y, false, true);
			}
		}
		mLayoutHandler.setActive();

		mWidgetFrame = mWidgetViewControl.getView();
		mWidgetViewControl.updateSetting();
		mWidgetViewControl.buildCustomClockText();

		//------------------- Restore Layout Data --------
		mLayoutHandler.restoreLayoutPreference(mWidgetViewControl, placedSize);

		Toast.makeText(mActivity, R.string.layout_editor_explanation, Toast.LENGTH_LONG).show();
	}

}
