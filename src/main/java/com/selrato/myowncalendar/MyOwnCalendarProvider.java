/*
 * Runs the app's home-screen clock widgets. A static map from widget id to WidgetViewControl holds
 * one view controller per placed widget, and the provider callbacks, the nested update service and
 * the nested screen saver all share it. Provider callbacks (update, boot, options change, restore,
 * delete) create, resize or remove entries and schedule each widget's next tick through
 * setInterval. setInterval sets an RTC_WAKEUP alarm that starts MyClockUpdateService, which
 * redraws the widget and calls setInterval again, so each successful update arms the next. When
 * the service finds no controller for a widget that preferences mark as initialized, it broadcasts
 * APPWIDGET_UPDATE to the provider class to rebuild it.
 */
package com.selrato.myowncalendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.dreams.DreamService;
import android.view.WindowManager;

import com.selrato.alarm.Alarm;
import com.selrato.alarm.service.AlarmProvider;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.AlarmManagerWrapper;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.util.Widget;
import com.selrato.myowncalendar.function.FunctionHandler;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.widget.WidgetViewControl;
import com.selrato.myowncalendar.wizard.InitialWizardActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The Integer-keyed HashMaps below would otherwise be flagged by the lint check that suggests
 * SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class MyOwnCalendarProvider extends AppWidgetProvider {

	/**
	 * One minute: 1 × 60 × 1000 = 60000 ms. It is the period passed to setInterval by
	 * resetInterval, initWidgetView, the update service and the screen saver.
	 */
	public static final long UPDATE_INTERVAL = 1 * 60 * 1000;

	/**
	 * Used as is when AppWidgetManager has no provider info for an id; unlike sizes taken from
	 * provider info, it is not passed through Widget.getAppWidgetPixelSize.
	 */
	private static final Point defaultWidgetSize = new Point(200, 100);

	/**
	 * Static because a provider is a BroadcastReceiver and may be a new instance per broadcast,
	 * while the service and screen saver need the same controllers. It stays null until onEnabled,
	 * initWidgetView or the screen saver creates it, and a fresh process starts with it null, so
	 * readers check for null.
	 */
	private static HashMap<Integer, WidgetViewControl> widgetViews = null;

	/**
	 * Stored at the start of each callback. optionsChangedProcess reads it, so that method relies
	 * on onReceive having set it first.
	 */
	Context context;
	/**
	 * Created lazily by processUpdate or setFunction. While it is null, the service and delete
	 * paths skip their calls to it.
	 */
	static FunctionHandler functionHandler = null;

	// id of the widget currently being deleted; hasWidget() treats it as gone
	private static int deletingWidgetId = 0;

	/**
	 * A started service that handles one request per start: it takes a widget id or an id array,
	 * then refreshes, rebuilds or removes each widget's controller depending on whether
	 * preferences mark it initialized.
	 */
	public static class MyClockUpdateService extends Service {
		private String widgetProvider;
		Context context;
		/**
		 * Action that makes updateWidget reload settings, and optionally show a preview, before
		 * redrawing; other starts only redraw the clock.
		 */
		public static final String RECONFIGURE_ACTION = "com.selrato.myowncalendar.reconfigure";

		@Override
		public IBinder onBind(Intent intent) {
			// Binding is not supported; callers use startService.
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			context = this.getApplicationContext();
			// Preferences must be ready before getServiceForeground here and isSuccessfullyInited
			// below are read.
			PreferenceControl.initCommon(context);
			if (PreferenceControl.getServiceForeground()) {
				startForeground(startId, new Notification());
			}
			// Becomes true when at least one widget was updated, rebuilt or is being set up by the
			// wizard, and it picks the return value at the end.
			boolean doit = false;
			try {
				new LogUtil(context);
				// The system restarts a sticky service with a null intent. Such a start carries no
				// widget, so the service just stops.
				if (intent == null) {
					LogUtil.e("MyClockUpdateService",
							"onStartCommand got null intent");
					stopSelf();
					return Service.START_NOT_STICKY;
				}

				widgetProvider = intent.getStringExtra("appWidgetProvider");
				if (widgetProvider == null) {
					widgetProvider = MyOwnCalendarProvider.class.getName();
				}
				int widgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				Set<Integer> ids = new HashSet<>();
				// The id array takes precedence: the single EXTRA_APPWIDGET_ID is used only when
				// the array gives no ids.
				ids.addAll(MyArrayList.getFromInt(intent
						.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)));
				if (ids.size() > 0) {
					LogUtil.w("MyClockUpdateService",
							"get request for MULTIPLE process! REALLY NECESSARY?");
				} else if (widgetId != 0) {
					ids.add(widgetId);
				}
				// Nothing can be drawn without ids or without the map, which is null in a freshly
				// started process. In that case a single, initialized id is rebuilt through
				// restartWidget, and any other request is dropped.
				if (ids.size() == 0 || widgetViews == null) {
					LogUtil.w("MyClockUpdateService",
							"not initialized or not set bundle");
					boolean inited = PreferenceControl.isSuccessfullyInited(
							context, widgetId);
					if (widgetId != 0 && widgetViews == null && inited) {
						LogUtil.w("MyClockUpdateService",
								"valid id. so restart now");
						restartWidget(intent, widgetId);
					} else if (!inited) {
						LogUtil.d("MyClockUpdateService",
								"invalid id:" + widgetId + " skip");
					}
					super.onStartCommand(intent, flags, startId);
					stopSelf(startId);
					return Service.START_NOT_STICKY;
				}
				LogUtil.d("MyClockUpdateService",
						"Service flag:" + flags
								+ ", Process WidgetIds num:" + ids.size());
				// Each id falls into one of four cases. An initialized id with a controller is
				// redrawn. An initialized id without one is rebuilt. An uninitialized id is kept
				// only while InitialWizardActivity reports it as the id being set up; otherwise
				// its controller and map entry are removed, or its stored preferences if it has no
				// controller.
				for (Integer id : ids) {
					boolean inited = PreferenceControl.isSuccessfullyInited(
							context, id);
					WidgetViewControl widget = widgetViews.get(id);
					if (inited) {
						doit = true;
						if (widget != null) {
							String tag = widget.traceName() + "-" + id;
							if (RECONFIGURE_ACTION
									.equals(intent.getAction())) {
								tag = tag + "-reconf";
							}
							updateWidget(intent, id);
						} else {
							LogUtil.w("MyOwnCalendarProvider",
									"Inited widget is empty! restart now");
							restartWidget(intent, id);
						}
					} else {
						if (widget != null) {
							// While the wizard holds this id, plain ticks are ignored and only a
							// reconfigure request redraws it.
							if (InitialWizardActivity.getInitilizingWidgetId() == id) {
								LogUtil.w("MyOwnCalendarProvider",
										"widget is initializing but try to update:id"
												+ id);
								if (RECONFIGURE_ACTION.equals(intent
										.getAction())) {
									updateWidget(intent, id);
								}
								doit = true;
							} else {
								LogUtil.e("MyOwnCalendarProvider",
										"remove uninited widget! " + id);
								widget.delete();
								widgetViews.remove(id);
							}
						} else {
							if (InitialWizardActivity.getInitilizingWidgetId() != id) {
								LogUtil.e("MyOwnCalendarProvider",
										"remove widget prefs! " + id);
								PreferenceControl.deletePreferences(context, id);

							} else {
								doit = true;
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e("MyClockUpdateService", "error onStartCommand", e);
			} finally {
				// The service stops after every request, including a successful one; the next
				// alarm starts it again.
				stopSelf();
			}
			// START_NOT_STICKY when nothing was done, so the system does not restart the service
			// for this request; otherwise the base class's default is returned.
			return doit ? super.onStartCommand(intent, flags, startId)
					: Service.START_NOT_STICKY;
		}

		/**
		 * Rebuilds a widget by broadcasting APPWIDGET_UPDATE for this id to the provider class
		 * named in the intent; getIntentForRestart falls back to MyOwnCalendarProvider when the
		 * extra is missing. The provider's onUpdate then recreates the controller.
		 */
		private void restartWidget(Intent intent, int id) {
			String widgetClassName = intent
					.getStringExtra("appWidgetProvider");
			LogUtil.d("MyClockUpdateService", "restart! id:"
					+ id + ",className:" + widgetClassName);
			Intent i = getIntentForRestart(context, id, widgetClassName);
			context.sendBroadcast(i);
		}

		/**
		 * Redraws one widget, runs its function task and arms its next tick. Exceptions are logged
		 * and swallowed, and any exception before setInterval leaves the widget without a next
		 * alarm.
		 */
		private void updateWidget(Intent intent, int id) {
			try {
				WidgetViewControl widgetView = widgetViews.get(id);
				if (widgetView == null) {
					// The screen saver's id -1 has no widget host, so it is never rebuilt through
					// the provider.
					if (id == MyClockScreenSaver.WIDGET_ID) {
						return;
					}
					LogUtil.w("MyClockUpdateService",
							"widget_view is null: id=" + id);
					restartWidget(intent, id);
					return;
				}
				String action = intent.getAction();
				LogUtil.d("MyOwnCalendarProvider",
						"action:" + action + ", id:" + id + ",widgetView:"
								+ widgetView);
				// On reconfigure, settings are reloaded before the clock is drawn so the redraw
				// uses them. On a plain tick, only the clock is redrawn and a REFRESH broadcast
				// limited to the app's package is sent.
				if (action != null
						&& action.equals(RECONFIGURE_ACTION)) {
					boolean showPreview = intent.getBooleanExtra(
							"ShowPreview", false);
					LogUtil.d("MyOwnCalendarProvider",
							"configure action. id:" + id + ", preview flag:"
									+ showPreview);
					widgetView.updateSetting();
					widgetView.updateClock();
					if (showPreview) {
						widgetView.showPreview();
					}
					if (functionHandler != null) {
						functionHandler.restoreSettings(id);
					}

				} else {
					widgetView.updateClock();
					Intent updateIntent = new Intent("com.selrato.myowncalendar.REFRESH")
							.setPackage("com.selrato.myowncalendar");
					context.sendBroadcast(updateIntent);
				}
				if (functionHandler != null) {
					// The time passed here comes from the widget's own calendar after updateClock
					// has run.
					functionHandler.doTask(widgetView.calendar.getTime(), id);
				}
				setInterval(context, id, UPDATE_INTERVAL,
						widgetView.getWidgetClass());
			} catch (Exception e) {
				LogUtil.e("MyOwnCalendarProvider", "update", e);
			}
			LogUtil.d("MyOwnCalendarProvider",
					"onStart is done, will stop...(" + id + ")");

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

	}

	/**
	 * Returns null both when the map has not been created and when the id has no controller.
	 */
	public static WidgetViewControl getWidgetViewControl(int widgetId) {
		return widgetViews == null ? null : widgetViews.get(widgetId);
	}

	/**
	 * Called when the first widget of this provider is placed. It only creates the map, and only
	 * if no other path has created it yet.
	 */
	@Override
	public void onEnabled(Context context) {
		this.context = context;
		new LogUtil(context);
		if (widgetViews == null) {
			widgetViews = new HashMap<Integer, WidgetViewControl>();
		}
	}

	/**
	 * Takes the provider class name and size from the host's provider info for the id. With no
	 * info, it uses this class and defaultWidgetSize. Returns true only when a new controller was
	 * created.
	 */
	private boolean initWidgetFromManager(Context context,
			AppWidgetManager appWidgetManager, int widgetId) {
		AppWidgetProviderInfo info = appWidgetManager
				.getAppWidgetInfo(widgetId);
		String className = info != null && info.provider != null ? info.provider.getClassName() : this.getClass().getName();

		return initWidgetView(context, widgetId, className,
				info == null ? defaultWidgetSize
						: Widget.getAppWidgetPixelSize(info,
								context.getResources(), new Point(2, 1)));
	}

	/**
	 * Creates or reuses the controller, then starts the update service with a reconfigure intent
	 * so settings are applied right away. A failed service start is only logged. The result
	 * reports only whether a controller was created.
	 */
	public static boolean initWidgetAndNotify(Context context,
			int widgetId, Point widgetSize, String widgetProvider) {
		boolean ret = false;
		ret = initWidgetView(context, widgetId, widgetProvider, widgetSize);
		Intent updateIntent = new Intent(context,
				MyClockUpdateService.class);
		ComponentName name = context.startService(PreferenceControl.setupReconfigureIntent(updateIntent, widgetId, widgetProvider));

		if (name == null) {
			LogUtil.e("MyOwnCalendarProvider::onUpdate",
					"can't start update service");
		}

		return ret;
	}

	/**
	 * An unknown id gets a new controller: it is sized (skipped when widgetSize is null), its text
	 * views are laid out, settings are loaded, the clock is drawn and the first tick is armed. A
	 * known id only gets the new context and a rescheduled tick. Both paths end with resetOverlay.
	 * Returns true only for a new controller.
	 */
	private static boolean initWidgetView(Context context,
			int widgetId, String widgetProvider, Point widgetSize) {
		boolean ret = false;
		if (widgetViews == null) {
			widgetViews = new HashMap<>();
		}
		LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
				"init widget view. id:" + widgetId + ", class:"
						+ widgetProvider);
		WidgetViewControl widgetView = widgetViews.get(widgetId);
		if (widgetView == null) {
			LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
					"init widget view. id:" + widgetId + ", class:"
							+ widgetProvider);
			ret = true;
			widgetView = new WidgetViewControl(context, widgetId,
					widgetSize, widgetProvider);
			widgetViews.put(widgetId, widgetView);
			if (widgetSize == null) {
				LogUtil.w("MyOwnCalendarProvider",
						"Cannot get widget size");
			} else {
				LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
						"init widget size:" + widgetSize.x + ", "
								+ widgetSize.y);
				widgetView.setWidgetSize(widgetSize.x, widgetSize.y, true);
			}
			widgetView.resetTextViewSize();
			widgetView.updateSetting();
			widgetView.updateClock();
			// setInterval runs after the put above so it finds this controller and aligns the tick
			// to its calendar.
			setInterval(context, widgetId, UPDATE_INTERVAL,
					widgetProvider);
		} else {
			widgetView.setContext(context);
			resetInterval(context, widgetProvider, widgetId);
			ret = false;
		}
		widgetView.resetOverlay();

		return ret;
	}


	/**
	 * After a restore, every id in the map is rescheduled, and update requests start for the
	 * controllers of this class; the old and new id arrays are not read.
	 */
	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		LogUtil.w("MyOwnCalendarProvider", "RESTORE");
		resetIntervalsForClass(context, this.getClass().getName());
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context = context;

		for (int widgetId : appWidgetIds) {
			// Controllers come first so that resetInterval in processUpdate finds them and aligns
			// each tick to its widget's clock instead of the plain minute boundary.
			initWidgetFromManager(context, appWidgetManager, widgetId);
		}

		processUpdate(context, appWidgetIds);
	}

	/**
	 * Creates FunctionHandler once per process and restores its settings. Then, for each non-zero
	 * id, it asks the alarm content provider to create that widget's default alarm and reschedules
	 * the tick. An uninitialized id is only logged; its tick is still scheduled.
	 */
	private void processUpdate(Context context, int[] appWidgetIds) {
		PreferenceControl.initCommon(context);
		if (functionHandler == null) {
			functionHandler = new FunctionHandler(context);
			functionHandler.restoreSettings();
		}
		for (int widgetId : appWidgetIds) {
			if (widgetId != 0) {
				ContentResolver res = context.getContentResolver();
				ContentProviderClient client = null == res ? null : res.acquireContentProviderClient(Alarm.Columns.CONTENT_URI);
				// getLocalContentProvider gives an object only when the provider runs in this
				// process, so the AlarmProvider cast works only then; otherwise the default alarm
				// is skipped and logged.
				ContentProvider provider = null == client ? null : client.getLocalContentProvider();
				if (provider instanceof AlarmProvider) {
					AlarmProvider alarmProvider = (AlarmProvider) provider;
					alarmProvider.createDefaultAlarm(widgetId);
				} else {
					LogUtil.e("MyOwnCalendarProvider::updateProcess",
							"can't get provider");
				}
				boolean inited = PreferenceControl
						.isSuccessfullyInited(context, widgetId);
				if (!inited) {
					LogUtil.w("MyOwnCalendarProvider",
							"invalid id:" + widgetId);
				}

				resetInterval(context, this.getClass().getName(), widgetId);
			}
		}
		LogUtil.d("LOD_TEST", "DONE for idcnt:" + appWidgetIds.length);
	}

	/**
	 * Handles a resize. If the map does not exist yet, the widget is first built at its
	 * provider-info size through initWidgetAndNotify, which also creates the map. Then a missing
	 * controller triggers a restart broadcast, and an existing one is resized from the new minimum
	 * width and height and redrawn.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void optionsChangedProcess(AppWidgetManager appWidgetManager,
			int widgetId, Bundle newOptions) {

		if (widgetViews == null) {
			AppWidgetProviderInfo info = appWidgetManager
					.getAppWidgetInfo(widgetId);
			String className = info != null && info.provider != null ? info.provider.getClassName()
					: this.getClass().getName();

			Point minSize = info == null ? defaultWidgetSize : Widget
					.getAppWidgetPixelSize(info, context.getResources(),
							new Point(2, 1));
			LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
					"init widget view. id:" + widgetId + ", class:"
							+ className);
			initWidgetAndNotify(context, widgetId, minSize, className);
		}

		WidgetViewControl widgetView = widgetViews.get(widgetId);
		if (widgetView == null) {
			String className = this.getClass().getName();
			if (className == null) {
				className = this.getClass().getName();
			}
			// onReceive passes -1 when the intent has no id, and the screen saver also uses -1;
			// such ids are not sent to the provider for restart.
			if (widgetId <= 0) {
				LogUtil.e("MyOwnCalendarProvider",
						"restartClock invalid widget id:" + widgetId);
			} else {
				LogUtil.d(
						MyOwnCalendarProvider.class.getSimpleName(),
						"MyOwnCalendarUpdateService restart! id:" + widgetId
								+ ",className:" + className);
				Intent intent = getIntentForRestart(context, widgetId,
						className);
				context.sendBroadcast(intent);
			}
		} else {
			// Built from the new minimum width and height (in dp) and then converted by
			// Widget.getAppWidgetPixelSize before it is applied.
			Point newSize = new Point(
					newOptions
							.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
					newOptions
							.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
			LogUtil.d(this.getClass().getSimpleName(),
					"id:" + widgetId + ", bundle:" + newOptions.keySet());
			LogUtil.d(this.getClass().getSimpleName(),
					"maxWidth:"
							+ newOptions
									.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
							+ ", maxHeight:"
							+ newOptions
									.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
							+ ", minWidth:"
							+ newOptions
									.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
							+ ", minHeight:"
							+ newOptions
									.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
							+ ", category:"
							+ newOptions
									.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY));
			Point widgetSize = Widget.getAppWidgetPixelSize(newSize,
					context.getResources(), new Point(2, 1));
			widgetView.setWidgetSize(widgetSize.x, widgetSize.y);
			widgetView.resetTextViewSize();
			widgetView.updateSetting();
			widgetView.updateClock();
		}

	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		this.context = context;

		LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
				"DELETED: ids:" + StringUtils.join(appWidgetIds, ','));
		for (int widgetId : appWidgetIds) {
			deletedProcess(context, this.getClass().getName(), widgetId);
		}

	}

	/**
	 * Removes one widget: it deletes its alarms, stops the update service, tells FunctionHandler,
	 * cancels the tick and discards the controller. deletingWidgetId is set before the lock and
	 * cleared in finally, so hasWidget reports the id as gone from the start of the deletion,
	 * before its map entry is removed. For id 0, only that marking happens.
	 */
	public static void deletedProcess(Context context, String providerName,
			int appWidgetId) {
		deletingWidgetId = appWidgetId;
		try {
			synchronized (MyOwnCalendarProvider.class) {
				if (appWidgetId != 0) {
					MyOwnClockAppImpl.getAlarmInstance().deleteAllWidgetAlarms(
							context, appWidgetId);
					Intent intent = new Intent(context,
							MyClockUpdateService.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetId);
					intent.putExtra("appWidgetProvider", providerName);
					// stopService identifies the service by its component; the extras do not
					// select a widget.
					context.stopService(intent);
					if (functionHandler != null) {
						functionHandler.onWidgetRemove(appWidgetId);
					}
					if (widgetViews != null && widgetViews.get(appWidgetId) != null) {
						// The PendingIntent is matched by request code (the widget id) and service
						// component. Extras such as the class name take no part in the match.
						cancelInterval(context, providerName, appWidgetId);
						// The screen saver's controller is only removed from the map; delete is
						// not called on it.
						if (appWidgetId != MyClockScreenSaver.WIDGET_ID) {
							widgetViews.get(appWidgetId).delete(true, false);
						}
						if (widgetViews.remove(appWidgetId) == null) {
							LogUtil.e("MyOwnCalendarProvider::onDeleted",
									"delete widget view is failed!!");
						}
					}
				}
			}
		} finally {
			deletingWidgetId = 0;
		}
	}

	@Override
	public void onDisabled(Context context) {
		// All alarms are removed only when MyDebugUtils.isDebug returns true; otherwise removing
		// the last widget leaves them.
		if (MyDebugUtils.isDebug(context)) {
			MyOwnClockAppImpl.getAlarmInstance().deleteAllAlarms(context);
		}
	}

	/**
	 * Reschedules every id in the map under the given class name, whatever class its controller
	 * has. Only controllers whose class equals className also get a non-preview reconfigure
	 * request.
	 */
	private void resetIntervalsForClass(Context context, String className) {
		if (widgetViews != null) {
			for (int id : widgetViews.keySet()) {
				resetInterval(context, className, id);
				WidgetViewControl widgetView = widgetViews.get(id);
				if (widgetView != null
						&& widgetView.getWidgetClass().equals(className)) {
					ComponentName service = startUpdateService(context, id, false);
					if (service == null) {
						LogUtil.e("MyOwnCalendarProvider::onUserPresent",
								"can't start update service. id:" + id);
					}
				}
			}
		}

	}

	/**
	 * The provider extra is this instance's class name, not the controller's.
	 */
	private ComponentName startUpdateService(Context context, int id, boolean showPreview) {
		Intent updateIntent = new Intent(context,
				MyClockUpdateService.class);
		return context.startService(PreferenceControl
				.setupReconfigureIntent(updateIntent, id, this.getClass()
						.getName(), showPreview));
	}

	/**
	 * Handles the app's own actions and some system events, then hands every non-null intent to
	 * AppWidgetProvider.onReceive. That base method dispatches the standard widget actions to
	 * onUpdate, onDeleted, onEnabled and the others, so APPWIDGET_UPDATE falls to the default
	 * branch here, is logged as unknown, and still reaches onUpdate.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		new LogUtil(context);
		try {
			this.context = context;
			if (intent != null) {
				final AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
						"MyOwnCalender::onReceive intent:" + intent.getAction());
				String action = intent.getAction();
				// -1 when the intent carries no id.
				final int appWidgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				switch (action) {
				case MyClockUpdateService.RECONFIGURE_ACTION:
					boolean showPreview = intent.getBooleanExtra(
							"ShowPreview", false);
					// The tick is rescheduled before the service starts, and the preview flag is
					// passed through to updateWidget.
					resetInterval(context, this.getClass().getName(),
							appWidgetId);
					startUpdateService(context, appWidgetId, showPreview);
					break;
				case AppWidgetManager.ACTION_APPWIDGET_CONFIGURE:
					LogUtil.w("MyOwnCalendarProvider",
							"CONFIGURE (not handled):"
									+ intent.getExtras().keySet());
					break;
				case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
					Bundle bundle = intent
							.getBundleExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS);
					LogUtil.d(
							MyOwnCalendarProvider.class.getSimpleName(),
							"OPTIONS_CHANGED:" + intent.getExtras().keySet()
									+ ",options:" + bundle.keySet() + ",id:"
									+ appWidgetId);
					optionsChangedProcess(appWidgetManager, appWidgetId, bundle);

					break;
				// Events that can change the displayed time or text reschedule and reconfigure the
				// widgets registered under the class name taken from the intent's component.
				case Intent.ACTION_DATE_CHANGED:
				case Intent.ACTION_USER_PRESENT:
				case Intent.ACTION_SCREEN_ON:
				case Intent.ACTION_TIME_CHANGED:
				case Intent.ACTION_TIMEZONE_CHANGED:
				case Intent.ACTION_LOCALE_CHANGED:
					LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
							"intent:" + intent + ", extra:" + intent.getExtras());
					LogUtil.d("MyOwnCalendarProvider",
							"component:"
									+ intent.getComponent().getClassName());
					resetIntervalsForClass(context, intent.getComponent()
							.getClassName());
					break;
				case Intent.ACTION_BOOT_COMPLETED:
					// Same order as onUpdate: the controllers are built first, then processUpdate
					// schedules ticks aligned to them.
					this.context = context;
					// a boot broadcast names no widget: the widgets of this provider are restarted
					int[] bootIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
					for (int bootId : bootIds) {
						initWidgetFromManager(context, appWidgetManager,
								bootId);
					}
					processUpdate(context, bootIds);
					break;
				default:
					LogUtil.w("MyOwnCalendarProvider",
							"onReceive UNKNOWN action received:" + action);
					break;
				}
				// Runs after the switch, so base-class dispatch also happens for actions handled
				// above.
				super.onReceive(context, intent);
			}
		} catch (Exception e) {
			LogUtil.e("MyOwnCalendarProvider",
					"onReceive: error on " + intent.getAction(), e);
		}
	}

	/**
	 * Arms the next update for one widget at an absolute wall-clock time. Without a controller,
	 * the time is the next minute boundary; with one, it is the moment the widget's calendar
	 * reaches its next minute, plus 50 ms. Errors are logged, not thrown.
	 */
	public static void setInterval(Context context, int widgetId,
			long interval, String widgetClassName) {
		LogUtil.d("MyOwnCalendarProvider", "setInterval: classname:"
				+ widgetClassName + ", id:" + widgetId);
		try {
			PendingIntent pendingIntent = getIntentForUpdateService(context,
					widgetId, widgetClassName);
			AlarmManagerWrapper managerWrapper = new AlarmManagerWrapper(
					context);
			WidgetViewControl widgetView = widgetViews == null ? null
					: widgetViews.get(widgetId);
			long now = System.currentTimeMillis();
			long after;
			long diff = 0;
			if (widgetView == null) {
				// Example with interval 60000: now 1,000,000 gives (1,000,100 / 60000) = 16, so
				// 960,000 + 60,000 = 1,020,000, the next boundary. At now 1,019,950 the +100 gives
				// 17, so the time is 1,080,000: a boundary less than 100 ms away is skipped.
				after = ((now + 100) / interval) * interval + interval;
			} else {
				// align the next update with the widget clock's phase
				long widgetTime = widgetView.calendar.getMillisec();
				// Example: now 1,030,000 (mod 60000 = 10,000) and widget time 1,025,000 (mod
				// 5,000) give diff 5,000. Then after = 1,020,000 + 5,000 + 50 = 1,025,050, which
				// is not past now, so it becomes 1,085,050, when the widget's time reads
				// 1,080,050.
				diff = (now % interval) - (widgetTime % interval);
				while (diff < 0) {
					diff += interval;
				}
				after = ((now / interval) * interval) + diff + 50;
				while (after <= now) {
					after += interval;
				}
				// Only the log line below reads now after this assignment.
				now = widgetTime;
			}
			LogUtil.d("MyOwnCalendarProvider",
					"setInterval: system:" + System.currentTimeMillis()
							+ ", now:" + now + ", after:" + after + ", diff:"
							+ diff);
			managerWrapper.set(AlarmManager.RTC_WAKEUP, after, pendingIntent);
		} catch (Exception e) {
			LogUtil.e("MyOwnCalendarProvider", "setInterval:", e);
		}
	}

	/**
	 * Returns true unless building the PendingIntent or cancelling throws.
	 */
	private static boolean cancelInterval(Context context,
			String widgetClassName, int widgetId) {
		boolean ret = false;
		try {
			PendingIntent pendingIntent = getIntentForUpdateService(context, widgetId, widgetClassName);
			AlarmManagerWrapper managerWrapper = new AlarmManagerWrapper(
					context);
			managerWrapper.cancel(pendingIntent);

			LogUtil.d("MyOwnCalendarProvider",
					"WidgetViewControl::cancelInterval DONE for id:" + widgetId + ", name:"
							+ widgetClassName);
			ret = true;
		} catch (Exception e) {
			LogUtil.e("MyOwnCalendarProvider", "cancelInterval:", e);
		}

		return ret;
	}

	/**
	 * Cancels, re-arms the tick, then asks the app to recompute the widget's next alarm.
	 */
	public static void resetInterval(Context context, String widgetProviderName,
			int appWidgetId) {

		cancelInterval(context, widgetProviderName, appWidgetId);
		setInterval(context, appWidgetId, UPDATE_INTERVAL,
				widgetProviderName);
		resetAlarm(context, appWidgetId);

	}

	/**
	 * The broadcast is limited to the app's own package and carries only the widget id.
	 */
	public static void resetAlarm(Context context, int appWidgetId) {
		Intent i = new Intent("com.selrato.myowncalendar.RESET_NEXT_ALARM")
				.setPackage("com.selrato.myowncalendar");
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.sendBroadcast(i);
	}

	/**
	 * The request code is the widget id, so each widget has its own PendingIntent.
	 * FLAG_UPDATE_CURRENT replaces the provider-class extra of an existing one.
	 */
	public static PendingIntent getIntentForUpdateService(Context context,
			int widgetId, String widgetClassName) {
		Intent intent = new Intent(context, MyClockUpdateService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra("appWidgetProvider", widgetClassName);
		return PendingIntent.getService(context, widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds an explicit APPWIDGET_UPDATE broadcast to the named provider class, with the id in a
	 * one-element EXTRA_APPWIDGET_IDS array, which AppWidgetProvider passes to onUpdate. Returns
	 * null when the class cannot be loaded, and the error is only logged.
	 */
	public static Intent getIntentForRestart(Context context, int widgetId,
			String widgetClassName) {
		Intent intent = null;
		try {
			if (widgetClassName == null) {
				widgetClassName = MyOwnCalendarProvider.class.getName();
			}
			intent = new Intent(context, Class.forName(widgetClassName));
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {
					widgetId });
			intent.putExtra("appWidgetProvider", widgetClassName);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		} catch (Exception e) {
			LogUtil.e("MyOwnCalendarProvider", "getIntentForRestart: Error", e);
		}
		return intent;
	}

	/**
	 * A daydream that shows the clock full screen. Its controller sits in the shared map under
	 * WIDGET_ID, so the update service ticks it like a widget, and stopping the dream removes it
	 * through deletedProcess.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static class MyClockScreenSaver extends DreamService {
		WidgetViewControl widgetView;
		/**
		 * updateWidget and deletedProcess check for this id to skip the rebuild and the controller
		 * delete.
		 */
		public static final int WIDGET_ID = -1;
		/**
		 * The provider class name attached to the saver's tick alarms and service requests.
		 */
		public static final String WIDGET_CLASS_NAME = MyOwnCalendarProvider4_2.class
				.getName();

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			// A non-interactive dream ends on the first touch.
			setInteractive(false);
			setFullscreen(true);
			Point windowSize = new Point();
			getWindowManager().getDefaultDisplay().getSize(windowSize);
			// The controller is built only once per service instance and sized to the whole
			// display.
			if (widgetView == null) {
				WidgetViewControl widgetView = new WidgetViewControl(
						getApplicationContext(), WIDGET_ID, windowSize, WIDGET_CLASS_NAME);
				if (widgetViews == null) {
					widgetViews = new HashMap<>();
				}
				widgetViews.put(WIDGET_ID, widgetView);
				LogUtil.d(MyOwnCalendarProvider.class.getSimpleName(),
						"Provider: init widget size:" + windowSize.x + ", "
								+ windowSize.y);
				widgetView.setWidgetSize(windowSize.x, windowSize.y, true);
				setInterval(getApplicationContext(), WIDGET_ID, UPDATE_INTERVAL,
						WIDGET_CLASS_NAME);
				widgetView.resetOverlay();
				// The listener below reads this field, so it must be set before an update fires
				// it.
				this.widgetView = widgetView;
				// Each update lays the clock out in a newly inflated view, which the window takes.
				widgetView.setOnAfterUpdateListener(new WidgetViewControl.OnAfterUpdateListener() {
					@Override
					public void onAfterUpdateSetting() {
						setContentView(MyClockScreenSaver.this.widgetView.getView());
					}
				});
			}
			setContentView(widgetView.getView());
			LogUtil.d(MyClockScreenSaver.class.getSimpleName(), "WindowSize:"
					+ windowSize.toString());
		}

		@Override
		public void onContentChanged() {
			super.onContentChanged();

		}

		@Override
		public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
			super.onWindowAttributesChanged(params);
			LogUtil.d(MyClockScreenSaver.class.getSimpleName(),
					"onWindowAttributesChanged:" + params.toString());
		}

		/**
		 * A reconfigure request makes the service load settings and draw the saver's controller
		 * before the first tick.
		 */
		@Override
		public void onDreamingStarted() {
			super.onDreamingStarted();
			Intent updateIntent = PreferenceControl.setupReconfigureIntent(new Intent(this.getApplicationContext(),
					MyClockUpdateService.class), WIDGET_ID, WIDGET_CLASS_NAME);
			MyDebugUtils.assertTrue(updateIntent != null);
			ComponentName service = this.getApplication().startService(
					updateIntent);
			if (service == null) {
				LogUtil.e("MyClockScreenSaver",
						"onDreamingStarted: Failed to reconfigure by MyClockUpdateService");
			}
		}

		@Override
		public void onDreamingStopped() {
			super.onDreamingStopped();
			// Cancels the saver's tick and alarms and drops its map entry under WIDGET_ID.
			deletedProcess(getApplicationContext(), WIDGET_CLASS_NAME, WIDGET_ID);
		}

	}

	/**
	 * Returns the map's ids sorted ascending, including -1 while the screen saver is registered.
	 * The array is empty when the map is missing or empty, or when copying fails.
	 */
	public static int[] getWidgetIds() {
		int[] ret = new int[] {};
		try {
			if (widgetViews == null || widgetViews.size() == 0) {
				return ret;
			}
			ret = new int[widgetViews.size()];
			MyArrayList<Integer> wids = new MyArrayList<>(widgetViews.keySet()
					.toArray(new Integer[] {}));
			Collections.sort(wids);

			int i = 0;
			for (int id : wids) {
				ret[i++] = id;
			}
		} catch (Exception e) {
			LogUtil.e("MyOwnCalendarProvider", "Error", e);
			ret = new int[0];
		}
		return ret;
	}

	synchronized public static FunctionHandler getFunctionHandler() {
		return functionHandler;
	}

	/**
	 * Only creates the handler; passing false leaves an existing handler in place.
	 */
	synchronized public static void setFunction(Context context, boolean show) {
		if (show && functionHandler == null) {
			functionHandler = new FunctionHandler(context);
		}
	}

	/**
	 * True only while the id has a controller and is not the id that deletedProcess is removing.
	 */
	public static boolean hasWidget(int appWidgetId) {
		return widgetViews != null
				&& widgetViews.containsKey(appWidgetId)
				&& deletingWidgetId != appWidgetId;
	}

}
