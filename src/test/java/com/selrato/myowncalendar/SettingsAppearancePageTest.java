/*
 * Exercises the appearance page of one widget's settings through Robolectric. The tests cover the
 * background-image dialog with its permission, pick and crop round trip; the corner and shadow
 * switches; adding, choosing and removing a local font; and downloading a font from the web font
 * page. They also check that a broken download leaves no file and that clearing the font cache
 * keeps the fonts still in use. Network tests start a loopback server and point the http.proxyHost
 * and http.proxyPort system properties at it, so plain-HTTP requests reach that server. The
 * finally blocks clear the properties again so later tests are not routed through it. await polls
 * a condition while running main-thread work, so results from background tasks can be checked.
 */
package com.selrato.myowncalendar;

import static com.selrato.myowncalendar.SettingsPages.prefs;
import static com.selrato.myowncalendar.SettingsPages.click;
import static com.selrato.myowncalendar.SettingsPages.idle;
import static com.selrato.myowncalendar.SettingsPages.menu;
import static com.selrato.myowncalendar.SettingsPages.open;
import static com.selrato.myowncalendar.SettingsPages.page;
import static com.selrato.myowncalendar.SettingsPages.runReconfigure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.selrato.common.data.FontListAdapter;
import com.selrato.common.widget.DLFontSelectorFragment;
import com.selrato.common.widget.ImageSelectCropDialog;
import com.selrato.myowncalendar.preference.PreferenceControl;
import com.selrato.myowncalendar.preference.SettingsFragmentAppearance;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The appearance page (B6) opened from a widget: background image, corners, shadow, font list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAppearancePageTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** A font file of the test class path (Robolectric's native runtime carries some). */
	static byte[] font(final String name) throws Exception {
		// Reads through the system class loader. A missing font gives a null stream, which fails
		// on readAllBytes.
		try (InputStream in = ClassLoader.getSystemResourceAsStream("fonts/" + name)) {
			return in.readAllBytes();
		}
	}

	/** The list view shown in the dialog. */
	static ListView list(final View v) {
		// Depth-first search through the dialog's view tree; the first ListView found wins.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// The instanceof test in the loop condition skips the loop for views that are not groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			final ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		// Null when the subtree holds no ListView.
		return null;
	}

	private static void clickItem(final ListView list, final int position) {
		// getView builds a fresh row, so even rows that are not on screen can be clicked.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void backgroundImageIsPickedCroppedAndDrawn() throws Exception {
		final SettingFragmentActivity activity = open(71);
		final SettingsFragmentAppearance page = menu(activity, "subcategory_appearance");
		click(page, "pref_key_background_image");
		// The preference click opens the image dialog, which becomes the latest dialog.
		final ImageSelectCropDialog dialog = (ImageSelectCropDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.useImageCheckBox).performClick();
		// Choosing an image first needs storage read permission, so the activity requests it and
		// waits for a result.
		dialog.findViewById(R.id.ImageSelectButton).performClick();
		assertTrue(activity.isWaitingResult());
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Answers the permission request as granted, which lets the activity start the image
		// picker.
		activity.onRequestPermissionsResult(1029, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		final ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(1030, pick.requestCode);
		// a crop app is installed
		final ResolveInfo cropApp = new ResolveInfo();
		cropApp.activityInfo = new ActivityInfo();
		cropApp.activityInfo.packageName = "crop.app";
		cropApp.activityInfo.name = "Crop";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.camera.action.CROP").setType("image/*"), cropApp);
		// The picked file must exist for its file URI to be passed on.
		final File picked = new File(context.getCacheDir(), "picked.jpg");
		picked.createNewFile();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		final ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(picked), crop.intent.getData());
		assertEquals("image/*", crop.intent.getType());
		final WidgetViewControl control = MyOwnCalendarProvider.getWidgetViewControl(71);
		// The crop request's aspectX equals the widget width, so the cut image takes the widget's
		// proportions.
		assertEquals(control.getWidgetSize().x, crop.intent.getIntExtra("aspectX", 0));
		// the crop app writes the cut image where it was asked to
		final File out = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		out.getParentFile().mkdirs();
		final Bitmap red = Bitmap.createBitmap(control.getWidgetSize().x, control.getWidgetSize().y, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (OutputStream o = new FileOutputStream(out)) {
			red.compress(Bitmap.CompressFormat.JPEG, 95, o);
		}
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// After cropping, the source file remains, the activity no longer waits for a result, and
		// the dialog stays open with the image ticked and previewed.
		assertTrue(picked.exists());
		assertFalse(activity.isWaitingResult());
		assertTrue(dialog.isShowing());
		assertTrue(((CheckBox) dialog.findViewById(R.id.useImageCheckBox)).isChecked());
		assertNotNull(((ImageView) dialog.findViewById(R.id.imagePreview)).getDrawable());

		((SeekBar) dialog.findViewById(R.id.seekBarImageAlpha)).setProgress(200);
		// Keep-aspect starts ticked, so one click stores false.
		dialog.findViewById(R.id.checkBoxKeepAspect).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs(71).getBoolean("pref_key_background_image", false));
		assertEquals(200, prefs(71).getInt("pref_key_background_image_alpha", 0));
		assertFalse(prefs(71).getBoolean("pref_key_background_image_keep_aspect", true));

		runReconfigure(71);
		final ImageView background = (ImageView) shadowOf(android.appwidget.AppWidgetManager.getInstance(context))
				.getViewFor(71).findViewById(R.id.WidgetViewTime);
		final Bitmap drawn = ((BitmapDrawable) background.getDrawable()).getBitmap();
		// Samples the bottom middle of the drawn background, 8 pixels up from the edge. The loose
		// thresholds absorb JPEG loss and the 200 alpha.
		final int p = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() - 8);
		assertTrue(Integer.toHexString(p), Color.red(p) > 150 && Color.green(p) < 100);
	}

	@Test
	public void cornersAndShadowAreStoredForTheWidget() {
		final SettingFragmentActivity activity = open(72);
		final SettingsFragmentAppearance page = menu(activity, "subcategory_appearance");
		// Rounded corners start on, so one click stores false.
		click(page, "pref_key_rounded_corner");
		assertFalse(prefs(72).getBoolean("pref_key_rounded_corner", true));
		runReconfigure(72);
		click(page, "pref_key_font_use_drop_shadow");
		assertTrue(prefs(72).getBoolean("pref_key_font_use_drop_shadow", false));
		// Switching the drop shadow on enables its colour preference.
		assertTrue(page.findPreference("pref_key_font_drop_shadow_color").isEnabled());
		runReconfigure(72);
	}

	@Test
	public void fontFileIsAddedToTheListChosenAndRemoved() throws Exception {
		// Puts a real TrueType file in external storage, where the file chooser of the font dialog
		// can list it.
		final File file = new File(Environment.getExternalStorageDirectory(), "Arvo.ttf");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), font("Arvo-Regular.ttf"));
		final SettingFragmentActivity activity = open(73);
		final SettingsFragmentAppearance page = menu(activity, "subcategory_appearance");

		click(page, "pref_key_text_font");
		AlertDialog fonts = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = list(fonts.getWindow().getDecorView());
		// The last row of the font dialog opens the file chooser.
		clickItem(rows, rows.getCount() - 1);
		final ListView files = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		int arvo = 0;
		// Finds the Arvo.ttf row by name. If it were missing, getItem would run past the end and
		// throw.
		while (!"Arvo.ttf".equals(files.getAdapter().getItem(arvo))) {
			arvo++;
		}
		clickItem(files, arvo);
		assertEquals(file.getAbsolutePath(), prefs(73).getString("pref_key_text_font", null));
		// Choosing the file stores its path as the text font, puts it first in the additional font
		// list and closes the font dialog.
		assertEquals(file.getAbsolutePath(), PreferenceControl.getAdditionalFontList().get(0));
		assertFalse(fonts.isShowing());
		runReconfigure(73);

		click(page, "pref_key_text_font");
		fonts = (AlertDialog) ShadowDialog.getLatestDialog();
		rows = list(fonts.getWindow().getDecorView());
		// Looks up the row for the added path and clicks its remove button. The path then leaves
		// both the stored list and the adapter.
		final int at = ((FontListAdapter) rows.getAdapter()).getPosition(file.getAbsolutePath());
		rows.getAdapter().getView(at, null, rows).findViewById(R.id.removeButton).performClick();
		assertFalse(PreferenceControl.getAdditionalFontList().contains(file.getAbsolutePath()));
		assertEquals(-1, ((FontListAdapter) rows.getAdapter()).getPosition(file.getAbsolutePath()));
	}

	/** Waits for the page's background task, running what it posts to the main thread. */
	private static void await(final java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about five seconds, running main-thread work after each
		// sleep. The final assert fails if the condition never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void webFontIsDownloadedFromTheListIntoTheFontList() throws Exception {
		// the font server of this machine, reached as the page's host through the HTTP proxy setting
		final byte[] ttf = font("ArbutusSlab-Regular.ttf");
		final List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 takes a free port, and only loopback connections are accepted. Each request URI
		// is recorded before the font bytes are served. Through a proxy the request line holds the
		// full URL, which is why the recorded URIs can equal fontUrl.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			asked.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(200, ttf.length);
			ex.getResponseBody().write(ttf);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			final SettingFragmentActivity activity = open(74);
			final File fontDir = SettingsFragmentAppearance.getFontDir(activity);
			fontDir.mkdirs();
			click(menu(activity, "subcategory_appearance"), "pref_key_select_web_font");
			final DLFontSelectorFragment selector = page(activity);
			final WebView web = selector.getView().findViewById(R.id.webView);
			final String url = "file:///android_asset/html/font_list.html";
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			// the page's scripts reach neither other local files nor other origins
			assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
			assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

			// the first family the page offers, with the TrueType file its stylesheet makes the page load
			final String html = new String(context.getAssets().open("html/font_list.html").readAllBytes(), "UTF-8");
			final Matcher link = Pattern.compile("app://set_font/([^\"]+)").matcher(html);
			assertTrue(link.find());
			final String family = link.group(1);
			final String name = family.replace("+", "");
			final String fontUrl = "http://fonts.gstatic.com/s/" + name.toLowerCase() + "/v6/" + name + "-Regular.ttf";
			final WebViewClient client = shadowOf(web).getWebViewClient();
			// Once the page has finished loading, the fragment runs a script call to
			// setSelectedFontList, and the assert checks that the page defines that function.
			client.onPageStarted(web, url, null);
			client.onPageFinished(web, url);
			final String call = shadowOf(web).getLastLoadedUrl();
			assertTrue(call, call.startsWith("javascript:fontList.setSelectedFontList("));
			assertTrue(html.contains("setSelectedFontList: function"));
			// Reports the TrueType URL as a resource the page loaded. Later asserts show that this
			// is the URL the fragment downloads for the family.
			client.onLoadResource(web, fontUrl);

			assertTrue(client.shouldOverrideUrlLoading(web, "app://set_font/" + family));
			final File file = new File(fontDir, name + ".ttf");
			await(() -> file.getAbsolutePath().equals(prefs(74).getString("pref_key_text_font", null)));
			// Exactly one request reached the server, and the saved file matches the served bytes.
			assertEquals(Arrays.asList(fontUrl), asked);
			assertArrayEquals(ttf, Files.readAllBytes(file.toPath()));
			runReconfigure(74);

			// add_font puts the already downloaded file into the additional font list.
			client.shouldOverrideUrlLoading(web, "app://add_font/" + family);
			await(() -> PreferenceControl.getAdditionalFontList().contains(file.getAbsolutePath()));
			// the browser takes the link, and the page does not try to load it
			assertTrue(client.shouldOverrideUrlLoading(web, "app://browser_link/" + family));
			assertEquals("http://www.google.com/fonts/specimen/" + family,
					shadowOf(activity).getNextStartedActivity().getData().toString());

			// back to the page: the font list offers the downloaded font
			activity.onBackPressed();
			idle();
			final SettingsFragmentAppearance page = page(activity);
			click(page, "pref_key_text_font");
			final ListView rows = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			assertTrue(((FontListAdapter) rows.getAdapter()).getPosition(file.getAbsolutePath()) >= 0);
			// Adding and listing the font made no second request; the file from the first download
			// was reused.
			assertEquals(1, asked.size());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void aFontDownloadThatBreaksOffLeavesNoFile() throws Exception {
		// a font server of this machine that drops the connection in the middle of the file
		final ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		final Thread serve = new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.getInputStream().read(new byte[4096]);
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes("US-ASCII"));
				socket.getOutputStream().write(new byte[10]);
				socket.getOutputStream().flush();
				Thread.sleep(300);
				socket.setSoLinger(true, 0);
			} catch (Exception e) {
				// the test sees what the page made of it
			}
		});
		serve.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy setting sends the page's font request to this server.
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
		try {
			final SettingFragmentActivity activity = open(76);
			final File fontDir = SettingsFragmentAppearance.getFontDir(activity);
			fontDir.mkdirs();
			click(menu(activity, "subcategory_appearance"), "pref_key_select_web_font");
			final WebView web = ((DLFontSelectorFragment) page(activity)).getView().findViewById(R.id.webView);
			final WebViewClient client = shadowOf(web).getWebViewClient();
			final String url = "file:///android_asset/html/font_list.html";
			client.onPageStarted(web, url, null);
			client.onPageFinished(web, url);
			client.onLoadResource(web, "http://fonts.gstatic.com/s/arvo/v6/Arvo-Regular.ttf");
			client.shouldOverrideUrlLoading(web, "app://set_font/Arvo");
			// The break shows an error toast, and no partial font file is left in the font
			// directory.
			await(() -> "Error: loading font list".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(fontDir, "Arvo.ttf").exists());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.close();
		}
	}

	@Test
	public void clearFontCacheKeepsTheFontsInUse() throws Exception {
		final SettingFragmentActivity activity = open(75);
		final File fontDir = SettingsFragmentAppearance.getFontDir(activity);
		fontDir.mkdirs();
		final File used = new File(fontDir, "Used.ttf");
		final File listed = new File(fontDir, "Listed.ttf");
		final File stray = new File(fontDir, "Stray.ttf");
		// Three copies of one font: one set as the font in use, one on the added font list and one
		// referenced nowhere.
		for (final File f : new File[] { used, listed, stray }) {
			Files.write(f.toPath(), font("Arvo-Regular.ttf"));
		}
		PreferenceControl.setUsingFont(null, used.getAbsolutePath());
		PreferenceControl.addFontToList(listed.getAbsolutePath());

		// Clearing the cache runs in the background. Once the done toast appears, only the file
		// that nothing references has been deleted.
		shadowOf(activity).clickMenuItem(R.id.menu_clear_cache);
		await(() -> activity.getString(R.string.done_delete_font_cache).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(stray.exists());
		assertTrue(used.exists());
		assertTrue(listed.exists());
	}
}
