/*
 * Drives each widget provider from binding to a saved screenshot with one HomeScreen shared by the
 * whole loop, so ids count up from 1001 and every widget lives in the same application. The wizard
 * gets at most five Next presses and must be finishing by then. Only the 4x2 widget also has its
 * launcher tapped.
 */
package com.selrato.myowncalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README, "Start"): what a home screen does with the app, under Robolectric as the host.
 * For each of the ten providers it binds a widget id, opens the provider's configure activity (the
 * setup wizard) with it, goes through the pages with Next and presses Finish, lets the system run
 * what the app asked for, and saves what the widget shows as target/screens/&lt;provider&gt;.png.
 * A tap on the 4x2 widget opens the settings (SettingFragmentActivity.png); then the screen saver
 * is started (MyClockScreenSaver.png). Run with {@code mvn -B test -Dtest=HomeScreenStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenStart {
	/**
	 * The providers in the order their screenshots are made.
	 */
	static final Class<?>[] PROVIDERS = { MyOwnCalendarProvider.class, MyOwnCalendarProvider1_1.class,
			MyOwnCalendarProvider2_1.class, MyOwnCalendarProvider2_2.class, MyOwnCalendarProvider3_1.class,
			MyOwnCalendarProvider3_2.class, MyOwnCalendarProvider3_3.class, MyOwnCalendarProvider4_2.class,
			MyOwnCalendarProvider4_3.class, MyOwnCalendarProvider4_4.class };

	@Test
	public void start() throws Exception {
		HomeScreen home = new HomeScreen();
		// Incremented before use, so the first provider gets 1001 and the last 1010.
		int id = 1000;
		for (Class<?> provider : PROVIDERS) {
			AppWidgetProviderInfo info = home.bind(++id, provider);
			ActivityController<? extends Activity> wizard = home.configure(id, info);
			Activity activity = wizard.get();
			Button next = (Button) activity.findViewById(R.id.dialog_button_next);
			// After each press, frames let the pager finish scrolling and runSystem runs what the
			// page asked for; the loop stops as soon as the wizard finishes.
			for (int page = 0; page < 5 && !activity.isFinishing(); page++) {
				next.performClick();
				home.showFrames(activity.getWindow().getDecorView());
				home.runSystem();
			}
			if (!activity.isFinishing()) {
				throw new AssertionError("the wizard did not finish; its button says " + next.getText());
			}
			// Destroying the wizard and running the system lets the widget's final update reach
			// the shadow manager before it is saved.
			wizard.pause().stop().destroy();
			home.runSystem();
			HomeScreen.save(home.widget(id), provider.getSimpleName());
			System.out.println("saved target/screens/" + provider.getSimpleName() + ".png");

			if (provider == MyOwnCalendarProvider4_2.class) {
				View widget = home.widget(id);
				widget.findViewById(R.id.launcher1).performClick();
				// The tap only records an activity start; the test builds the activity it names
				// itself.
				Intent click = shadowOf(home.app).getNextStartedActivity();
				Activity settings = Robolectric.buildActivity(
						Class.forName(click.getComponent().getClassName()).asSubclass(Activity.class), click)
						.setup().visible().get();
				home.runSystem();
				HomeScreen.save(settings.getWindow().getDecorView(), "SettingFragmentActivity");
			}
		}
		HomeScreen.save(home.dream().getWindow().getDecorView(), "MyClockScreenSaver");
	}
}
