/*
 * Stands in for the launcher and the system in Robolectric tests. install reads a provider's
 * appwidget-provider meta-data XML into an AppWidgetProviderInfo registered with the shadow
 * AppWidgetManager; bind installs, binds an id and sends ENABLED for a provider's first id and
 * UPDATE for the new one. deliver calls the receiver named in the intent directly and then
 * runSystem, which idles the main looper and runs every service the app started, one after
 * another. widget and clock read back what the shadow manager built from the app's RemoteViews,
 * and draw and save write views as PNG files.
 */
package com.selrato.myowncalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * What the home screen and the system do with the app, under Robolectric: they read a provider's
 * appwidget-provider XML, bind widget ids, deliver broadcasts to the receiver they name, run the
 * services the app starts, draw frames and host the screen saver.
 */
final class HomeScreen {
	/**
	 * The application and its widget manager are shared by every helper, so ids bound here are
	 * visible to the app's own code.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/** The provider as the system reads it from its XML (sizes in px: the test display is mdpi). */
	AppWidgetProviderInfo install(Class<?> provider) throws Exception {
		ComponentName name = new ComponentName(app, provider);
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(name, PackageManager.GET_META_DATA);
		XmlResourceParser parser = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Skips to the first start tag, the provider element, so that its attributes can be read.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		// The attributes come back at the indices of this array: 0 minWidth, 1 minHeight, 2
		// configure.
		TypedArray a = app.obtainStyledAttributes(Xml.asAttributeSet(parser),
				new int[] { android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.configure });
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = name;
		// On an mdpi display one dp is one pixel, so a minWidth of 110dp becomes 110.
		info.minWidth = a.getDimensionPixelSize(0, 0);
		info.minHeight = a.getDimensionPixelSize(1, 0);
		info.configure = new ComponentName(app, a.getString(2));
		a.recycle();
		// Registered so that bindAppWidgetIdIfAllowed and getAppWidgetInfo can find this provider.
		shadowOf(manager).addInstalledProvider(info);
		return info;
	}

	/** Binds the id; the system enables the provider for its first widget and updates the new one. */
	AppWidgetProviderInfo bind(int id, Class<?> provider) throws Exception {
		AppWidgetProviderInfo info = install(provider);
		// Without this permission the bind call would not bind the id.
		shadowOf(manager).setAllowedToBindAppWidgets(true);
		manager.bindAppWidgetIdIfAllowed(id, info.provider);
		// A count of 1 means this id is the provider's first widget, which is when ENABLED is
		// sent; later ids only get UPDATE.
		if (manager.getAppWidgetIds(info.provider).length == 1) {
			deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider));
		}
		// UPDATE lists only the new id, so the provider draws that widget alone.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return info;
	}

	/** Opens the provider's configure activity for the id, shown and focused. */
	ActivityController<? extends Activity> configure(int id, AppWidgetProviderInfo info) throws Exception {
		// Builds the class named in the provider's configure attribute with the CONFIGURE action
		// and the id extra, as a launcher would start it; window focus is given too, for code that
		// waits for it.
		return Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class),
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
				.setup().visible().windowFocusChanged(true);
	}

	/** The system delivers a broadcast to the receiver it names (component set, as for a manifest receiver). */
	void deliver(Intent intent) throws Exception {
		((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance()).onReceive(app, intent);
		// Work queued or services started by onReceive run before deliver returns.
		runSystem();
	}

	/** Delivers the app's queued broadcasts and runs the services it started, as the system would. */
	void runSystem() throws Exception {
		// Idles first, so broadcasts the app queued are handled before its started services run.
		shadowOf(Looper.getMainLooper()).idle();
		// The next started service is fetched again each time round, so services started by a
		// service are run in the same loop.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
					service).create().startCommand(0, 1).destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The display draws the screen for a second (a ViewPager scrolls as it is drawn). */
	void showFrames(View screen) {
		// The screen must already be laid out, because a zero width or height would make
		// createBitmap throw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 60; frame++) {
			// 60 frames of 16 ms add up to 0.96 s of looper time, and each frame is drawn after
			// the clock has moved.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
	}

	/** The widget as the home screen lays it out: its RemoteViews at the provider's minimum size. */
	View widget(int id) {
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
		// The view the shadow manager inflated from the widget's latest RemoteViews.
		View view = shadowOf(manager).getViewFor(id);
		// Uses the minimum size install read from the provider's XML as an exact size, as a home
		// screen would for a widget at its smallest.
		view.measure(View.MeasureSpec.makeMeasureSpec(info.minWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(info.minHeight, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, info.minWidth, info.minHeight);
		return view;
	}

	/** The clock image the widget shows. */
	Bitmap clock(int id) {
		// Expects the clock ImageView to hold a BitmapDrawable; any other drawable makes the cast
		// fail.
		return ((BitmapDrawable) ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.WidgetViewTime))
				.getDrawable()).getBitmap();
	}

	/** The system binds the dream and hands it a window; it starts dreaming once that is shown. */
	MyOwnCalendarProvider.MyClockScreenSaver dream() throws Exception {
		MyOwnCalendarProvider.MyClockScreenSaver dream = Robolectric
				.buildService(MyOwnCalendarProvider.MyClockScreenSaver.class).create().get();
		// A plain activity only serves to provide a window for the dream.
		ActivityController<Activity> window = Robolectric.buildActivity(Activity.class).create();
		// onWindowCreated is not public, so it is called by reflection to hand the window to the
		// dream.
		Method onWindowCreated = DreamService.class.getDeclaredMethod("onWindowCreated", Window.class);
		onWindowCreated.setAccessible(true);
		onWindowCreated.invoke(dream, window.get().getWindow());
		// The runnable in this private field is replaced with onDreamingStarted, so showing the
		// window starts the dream.
		Field started = DreamService.class.getDeclaredField("mDispatchAfterOnAttachedToWindow");
		started.setAccessible(true);
		started.set(dream, (Runnable) dream::onDreamingStarted);
		// Showing the window attaches it, which runs the replaced runnable.
		window.start().resume().visible();
		runSystem();
		return dream;
	}

	static Bitmap draw(View view) {
		// Math.max keeps the bitmap at least 1 × 1, so a view that was never laid out can still be
		// drawn.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff607d8b); // the wallpaper
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void save(View view, String name) throws Exception {
		// Relative to the working directory; mkdirs does nothing when the folder is already there.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality value of 100 has no effect.
			draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
