package com.selrato.common.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selrato.common.ApiHelper;
import com.selrato.common.R;
import com.selrato.common.app.HasGATracker;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.NetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *	ダウンロードした google font（TTF) をセットするためのダイアログ
 */
public class DLFontSelectorFragment extends Fragment {

	/**
	 * 選択のオペレーション
	 *
	 */
	public static enum Operation {setFont, addToList, removeFromList};
	/**
	 * DLFontSelectorFragment.OnSelectFontListener
	 * ユーザの選択処理をコールバックするリスナー
	 *
	 */
	public static interface OnSelectFontListener {
		/**
		 * ユーザがフォントを選択した
		 * @param filePath
		 * @param operation
		 */
		public void onSelectFont(String filePath, Operation operation);
	};
	public static interface OnDestroyListener {
		public void onDestroy();
	}
	public void setOnSelectFontListener(OnSelectFontListener listener) {
		onSelectFontListener = listener;
	}
	public void setOnDestroyListener(OnDestroyListener listener) {
		onDestroyListener = listener;
	}

	private static final Pattern fontUrlPattern = Pattern.compile("^http://fonts.gstatic.com/s/([^/]*)/v[0-9]*/.*\\.(?:ttf)$");
	private WebView webView;
	private String sampleText;
	/**
	 * Name of the last font set or added. It is sent back to the page after each load and after a
	 * set, so the page marks that font.
	 */
	private String currentFontName;
	/**
	 * Held by both the page-load spinner and FontLoadTask's bar. Each new dialog replaces the
	 * reference kept here.
	 */
	private ProgressDialog progressDialog;
	private static String viewName = "WebFontSetting";
	private OnSelectFontListener onSelectFontListener;
	private OnDestroyListener onDestroyListener;
	private File downloadPath;
	/**
	 * Store paths as built by getFontStorePath. A clicked add link downloads the font when its
	 * path is absent and removes it when present.
	 */
	private MyArrayList<String> fontList;
	/**
	 * Maps the URL segment to the full URL and is filled while the page loads font files. Lookups
	 * use the clicked name lowercased, with plus signs and spaces removed, so a key is found only
	 * if it has that form.
	 */
	private HashMap<String, String> fontUrlMap = new HashMap<String, String>();

	MenuItem clearCacheItem;

	/**
	 * The values go into a Bundle, and the overridden setArguments copies them into the fields at
	 * once, before any view exists. The current-font key is left out when null, so it reads back
	 * as null.
	 */
	public static DLFontSelectorFragment getInstance(String sampleText, File downloadPath, String currentFontName){
		DLFontSelectorFragment fragment = new DLFontSelectorFragment();
		Bundle args = new Bundle();
		args.putString("key_sample_text", sampleText);
		if (currentFontName != null)
			args.putString("key_current_font_name", currentFontName);
		args.putSerializable("key_download_path", downloadPath);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * ダウンロード済みのフォントリスト
	 * @param fontList
	 */
	public void setFontList(MyArrayList<String> fontList) {
		this.fontList = fontList;
	}
	/**
	 * サンプルテキスト、ダウンロード先パス等を引数指定
	 */
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		// These keys must match the ones written in getInstance.
		sampleText = bundle.getString("key_sample_text");
		downloadPath = (File)bundle.getSerializable("key_download_path");
		currentFontName = bundle.getString("key_current_font_name");
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		clearCacheItem = menu.add("Clear Font Cache");
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fonts_site, container, false);
		webView = (WebView)view.findViewById(R.id.webView);
		// Settings are applied only when the inflated layout has the webView id.
		if (webView != null) {
			WebSettings settings = webView.getSettings();
			if (settings != null) {
				// JavaScriptを有効にする
				settings.setJavaScriptEnabled(true);
				if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
					settings.setAllowFileAccessFromFileURLs(false); // JavaScript from file:// URLs reads no other file:// URLs.
					settings.setAllowUniversalAccessFromFileURLs(false); // nor, from them, other origins' http:// and https:// URLs.
					settings.setUserAgentString("curl/7.43.0");
				}
			}
		}

		// レイアウトを読み込み
		webView.loadUrl("file:///android_asset/html/font_list.html");
		return view;
	}

	/**
	 * ログで表示する画面ID設定
	 * @param viewName
	 */
	public static void setViewName(String viewName) {
		DLFontSelectorFragment.viewName = viewName;
	}
	@Override
	public void onStart() {
		super.onStart();

		FragmentActivity activity = getActivity();
		// A screen view is sent only when the host activity implements HasGATracker, under the
		// name set by setViewName.
		if (activity instanceof HasGATracker) {
			((HasGATracker)activity).sendViewToTracker(viewName);
		}
		// Routes page console output to LogUtil. An ERROR message whose text has ")#" at index 1
		// to 7 carries its own level between the first character and that mark: DEBUG or VERBOSE
		// lower the level, and any other name stays ERROR with the name added to the tag. Other
		// errors are prefixed with their script path and line number.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				String tag = "DLFontSelectorFragment::console";
				StringBuffer message = new  StringBuffer(consoleMessage.message());
				MessageLevel level = consoleMessage.messageLevel();

				if (level == MessageLevel.ERROR) {
					int p = message.indexOf(")#");
					// For example, "(DEBUG)#hi" has ")#" at index 6, so aLevel is "DEBUG" and the
					// first 8 characters are cut.
					if (0 < p && p < 8) {
						// message を解析する
						String aLevel = message.substring(1, p);
						message.replace(0, p + 2, "");
						if ("DEBUG".equals(aLevel))
							level = MessageLevel.DEBUG;
						else if ("VERBOSE".equals(aLevel))
							level = MessageLevel.TIP;	// TODO: ここの処理はよくない...
						else {
							tag += " (" + aLevel + ")";
						}
					}
					else {
						// file path
						String filePath = consoleMessage.sourceId();
						if (filePath != null)
							message.append(filePath.substring(filePath.indexOf("/js/") + 1));
						// line number
						message.append('(').append(consoleMessage.lineNumber()).append(')');
						message.append(" -> ");
					}
				}

				message.append(consoleMessage.message());

				// LOG, DEBUG and TIP messages, VERBOSE included, are dropped. ERROR and WARNING go
				// to the matching LogUtil call, and any other level is logged at ASSERT. Returning
				// true marks the message as handled.
				switch (level)
				{
				case ERROR:
					LogUtil.e(tag, message.toString());
					break;
				case WARNING:
					LogUtil.w(tag, message.toString());
					break;
				case LOG:
				case DEBUG:
				case TIP:	// Verbose として扱う
					break;
				default:
					LogUtil.log(Log.ASSERT, tag, message.toString());
				}

			    return true;
			  }
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				// Every resource the page loads passes through here. Font files are recorded so
				// that a later click can find their URL, and any other resource is logged as an
				// error.
				Matcher matcher = fontUrlPattern.matcher(url);

				if (url != null && matcher.find()) {
					String fontName = matcher.group(1);

					if (fontName != null)
						fontUrlMap.put(fontName, url);
				}
				else {
					LogUtil.e("DLFontSelectorFragment", "cannot load resource:" + url);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				if (url != null) {
					String fontName = url.substring(15);
					boolean set = false;

					if (url.startsWith("app://set_font/")) {
						set = true;
					}
					else if (url.startsWith("app://add_font/")) {
						set = false;
					}
					else if (url.startsWith("app://browser_link/")) {
						webView.stopLoading();
						Intent intent = new Intent(
								Intent.ACTION_VIEW, Uri.parse("http://www.google.com/fonts/specimen/"+
										url.substring(19)));
						startActivity(intent);
						return true;
					}
					else {
						// do nothing
						return super.shouldOverrideUrlLoading(view, url);
					}

					// do set font /add font
					fontName = fontName.replace("+", "").replace(" ", "");

					// "Open+Sans" is looked up as "opensans", which has to equal the URL segment
					// captured in onLoadResource.
					String fontUrl = fontUrlMap.get(fontName.toLowerCase());
					if (fontUrl != null) {
						currentFontName = fontName;	// 最後に指定したフォントをマーキングのため記録する
						String fontStorePath = getFontStorePath(fontName);
						// A set always goes to FontLoadTask, which reuses an existing file. An add
						// of a font already in fontList toggles it off: the path is removed,
						// reported as removeFromList and the page list refreshed. The file itself
						// stays on disk.
						if (set || !fontList.contains(fontStorePath)) {
							// ダウンロードしてセット
							new FontLoadTask(set).execute(new String[] {fontName, fontUrl});
						}
						else {
							// リストから削除する。
							fontList.remove(fontStorePath);
							onSelectFontListener.onSelectFont(fontStorePath, Operation.removeFromList);
							updateFontList();
						}
						handled = true;
					}
					else {
						Toast.makeText(getActivity(), "Can't get this font:" + fontName, Toast.LENGTH_LONG).show();
						LogUtil.e("DLFontSelectorFragment", fontUrlMap.toString());
						handled = true;
					}
				}
				return handled;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A spinner that cannot be cancelled covers each page load. onPageFinished or
				// onReceivedError dismisses it.
				progressDialog = ProgressDialog.show(getActivity(), null, "Loading...", true, false);
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// These javascript: calls need the page's scripts, so they run only once the load
				// has finished, with the language first.
				setDefaultLang();

				if (currentFontName != null) {
					webView.loadUrl("javascript:fontList.setSelectedFont('"+escapeJsString(currentFontName)+"');");
				}

				// bottom padding をセット
				final int fabHeight = 56;	// TODO: should fix to FAB(Floating action button) height.
				// Converts 56 dp to pixels, rounding to nearest. At density 2.0, 2.0 × 56 + 0.5 =
				// 112.5, which gives 112.
				int paddingPx = (int)(getResources().getDisplayMetrics().density * fabHeight + 0.5f);
				webView.loadUrl("javascript:YSTLabo.Utils.setBottomPadding('"+paddingPx +"');");

				// テキストのセット
				webView.loadUrl("javascript:fontList.setText('"+escapeJsString(sampleText)+"');");

				updateFontList();

				// handler treats this code only as a request to dismiss the progress dialog.
				handler.sendEmptyMessage(ProgressDialog.STYLE_HORIZONTAL);

				webView.zoomOut();
				dismissProgressDialog();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LogUtil.w("DLFontSelectorFragment", String.format("onReceivedError(%d): %s (url: %s)", errorCode, description, failingUrl));
				super.onReceivedError(view, errorCode, description, failingUrl);

				// The spinner goes away and code 8 is posted, which shows a toast and sends the
				// activity back, so the screen closes when the list fails to load.
				dismissProgressDialog();

				// 8: error while loading the font list
				handler.sendEmptyMessage(8);
			}
		});
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops any load and detaches both clients so their callbacks no longer reach this
		// fragment. The listener is notified before the superclass call.
		if (webView != null) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
		}

		if (onDestroyListener != null) {
			onDestroyListener.onDestroy();
		}
		super.onDestroy();
	}
	/**
	 * 明示的に ProgressDialog を破棄する
	 */
	private synchronized void dismissProgressDialog() {
		// The null check and the reset let onPageFinished, handler, onPostExecute and onCancel all
		// call this, and every call after the first does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * JavaScript の文字列リテラル (javascript: URL 内) として埋め込める形に変換する
	 */
	private static String escapeJsString(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '%' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04X", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	public void updateFontList() {
		if (fontList != null) {
			// Produces setSelectedFontList(new Array('a','b')) from the stored paths, or
			// setSelectedFontList() with no argument when the list is empty. Nothing is sent while
			// fontList is null.
			final StringBuilder exec = new StringBuilder("javascript:fontList.setSelectedFontList(");
			final int len = fontList.size();
			if (len > 0) {
				exec.append("new Array('");
				exec.append(fontList.join("','") + "'));");
			}
			else {
				exec.append(");");
			}
			webView.loadUrl(exec.toString());
		}
	}
	/**
	 * 对応する Locale を取得し、Web 側にセットする。
	 */
	public void setDefaultLang() {
		// Only en and ja are passed through. Any other language, for example "fr", is sent as
		// "en".
		String lang = Locale.getDefault().getLanguage();
		final String defaultLang = "en";
		if (lang.equalsIgnoreCase(defaultLang) || lang.equalsIgnoreCase("ja"))
			// en と ja はそのままセット。そのほかはデフォルトで。
			;
		else
			lang = defaultLang;
		// Locale をセット
		StringBuilder load = new StringBuilder("javascript:YSTLabo.Locale.setDefaultLang('"+lang+"');");
		webView.loadUrl(load.toString());
	}
	public boolean dispatchBack() {
		boolean handled = false;
		// Returns true after stepping back in the WebView history, so the host can skip its own
		// back handling. It returns false when there is no history.
		if (webView.canGoBack()) {
			handled = true;
			webView.goBack();
		}
		return handled;
	}
	/**
	 * フォントの保存先を示すパス文字列を取得する。
	 * @param fontName
	 * @return
	 */
	public String getFontStorePath(String fontName) {
		// For example, downloadPath /data/fonts and "OpenSans" give "/data/fonts/OpenSans.ttf".
		// This string is both the fontList entry and FontLoadTask's target.
		return downloadPath + "/" + fontName + ".ttf";
	}
	/**
	 * Task for progress dialog
	 */
	final class FontLoadTask extends AsyncTask<String, Integer, String> implements
			DialogInterface.OnCancelListener {

		int responseCode;
		String responseMessage;
		/**
		 * Stays 0 until the response headers arrive. onCancelled deletes the file only when this
		 * is positive.
		 */
		int contentLength = 0;
		File fontFile;
		/**
		 * Chooses between setFont and addToList when a successful download is reported.
		 */
		boolean setFont;

		public FontLoadTask(boolean setFont) {
			this.setFont = setFont;
		}
		@Override
		protected void onPreExecute() {
			// Replaces the shared progressDialog with a cancellable 0 to 100 bar, and cancelling
			// the bar cancels this task.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getActivity().getString(R.string.dl_and_set_font_progress));
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// params are {fontName, fontUrl}. The result is the file's absolute path, or null on
			// failure.
			String fontName = params[0];
			fontFile = new File(getFontStorePath(fontName));
			// A file already on disk is returned without a network request.
			if (fontFile.exists()) {
				return fontFile.getAbsolutePath();
			}

			// onProgressUpdate ignores a call with no values.
			publishProgress();

			String fontUrl = params[1];
			if (fontUrl == null) {
				return null;
			}

			// The default locale is switched to US during connection setup. The finally block
			// restores it even when connect throws.
			Locale currentLocale = Locale.getDefault();
			Locale.setDefault(Locale.US);
			URL url;
			URLConnection conn = null;
			try {
				url = new URL(fontUrl);
				conn = url.openConnection();
				NetUtil.setConnectionParams(conn);
				//POSTかGETかを設定するメソッド
				((HttpURLConnection)conn).setRequestMethod("GET");
				conn.connect();

				responseCode = ((HttpURLConnection)conn).getResponseCode();
				responseMessage = ((HttpURLConnection)conn).getResponseMessage();
				contentLength = conn.getContentLength();
			}
			catch (Exception e) {
				if (e instanceof SocketTimeoutException) {
					showTimeoutToast();
				}
				else {
					LogUtil.e("FontLoadTask", "", e);
				}
			}
			finally {
				Locale.setDefault(currentLocale);
			}
			if(conn==null)
				return null;

			// Any status of 400 or above ends the task with null.
			if(responseCode>=400){
				//サーバーから拒絶された
				LogUtil.e("FontLoadTask",  "refused by server: code "+responseCode);
				return null;
			}
			FileOutputStream outStream = null;
			try {
				contentLength  = conn.getContentLength();

				InputStream is = conn.getInputStream();
				// ファイルに保存
				if (is != null ) {
					outStream = new FileOutputStream(fontFile, false);	// not append
					byte[] buffer = new byte[50 * 1024];
					int totalCount = 0;
					int len = 0;
					while ((len = is.read(buffer)) > 0) {
						outStream.write(buffer, 0, len);
						totalCount += len;
						// 読み込み量に応じて publishProgress
						int total = (int)(100.0f * totalCount / contentLength);
						publishProgress(total);
					}
					outStream.close();
					is.close();
					// success!
					return fontFile.getAbsolutePath();
				}
				else {
					LogUtil.e("FontLoadTask", "failed to get input");
					return null;
				}
			} catch (Exception e) {
				// A download broken off leaves no part of the file, which a later call would take
				// for the whole font.
				fontFile.delete();
				// タイムアウト例外処理
				if (e instanceof SocketTimeoutException) {
					showTimeoutToast();
				}
				else {
					LogUtil.e("FontLoadTask", "", e);
				}
			}
			return null;
		}

		/** The timeout toast is shown on the UI thread, not the task's worker. */
		private void showTimeoutToast() {
			final Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Connection Timeout", Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// The listener always hears about a success first. An add then appends the path
				// and refreshes the page list, and a set marks currentFontName on the page again.
				// A null result posts code 8.
				onSelectFontListener.onSelectFont(result, setFont ? Operation.setFont : Operation.addToList );
				// ダウンロードしたファイル名の入ったリストを更新する。
				if (!setFont && !fontList.contains(result)) {
					fontList.add(result);
					updateFontList();
				}
				else if (setFont) {
					if (currentFontName != null) {
						webView.loadUrl("javascript:fontList.setSelectedFont('"+escapeJsString(currentFontName)+"');");
					}
				}
			}
			else {
				// 8: error while loading the font
				handler.sendEmptyMessage(8);
			}
			// ProgressBar を非表示
			dismissProgressDialog();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Skips the empty publishProgress calls made before the download starts.
			if (values == null || values.length == 0) return;

			Log.d("FontLoadTask", "onProgressUpdate - " + values[0]);
			if (progressDialog != null)
				progressDialog.setProgress(values[0]);
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			// Back or an outside tap dismisses the bar and cancels the task with interruption
			// allowed, so onCancelled runs instead of onPostExecute.
			Log.d("FontLoadTask",
					"Dialog onCancell... calling cancel(true)");
			dismissProgressDialog();
			cancel(true);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// ProgressBar を非表示
			dismissProgressDialog();
			// A file shorter than the declared length is deleted so that doInBackground does not
			// return it later as complete. For example, 40000 of 102400 bytes would be deleted.
			if (contentLength > 0 && fontFile != null && fontFile.length() < contentLength) {
				fontFile.delete();
			}
		}
	}

	/**
	 * Code STYLE_HORIZONTAL only dismisses the dialog. Code 8 also shows a toast and calls
	 * onBackPressed on the activity. Other codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		final public void handleMessage(Message msg) {
			switch(msg.what) {
			case ProgressDialog.STYLE_HORIZONTAL:
				dismissProgressDialog();
				break;
			case 8:
				dismissProgressDialog();
				Toast.makeText(getActivity(), "Error: loading font list", Toast.LENGTH_LONG).show();
				getActivity().onBackPressed();
				break;
			}
		}
	};

	/**
	 * フォントのキャッシュを削除するタスク。
	 *
	 */
	public static class ClearFontCacheTask extends AsyncTask<Set<File>, Integer, String> implements
		DialogInterface.OnCancelListener {

		File cacheDir;
		Activity activity;
		boolean showProgress;
		private ProgressDialog progressDialog;

		/**
		 * execute takes a single Set<File> of files to keep. This constructor shows the progress
		 * bar and the completion toast, and the three-argument form can turn both off.
		 */
		public ClearFontCacheTask(Activity activity, File cacheDir) {
			this.activity = activity;
			this.cacheDir = cacheDir;
			showProgress = true;
		}

		public ClearFontCacheTask(Activity activity, File cacheDir, boolean showProgress) {
			this.activity = activity;
			this.cacheDir = cacheDir;
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setTitle("Deleting font cache");
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(this);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.show();
			}
			else
				progressDialog = null;
		}

		@Override
		protected String doInBackground(Set<File>... args) {
			// Every .ttf in cacheDir outside keep is deleted, and a null set deletes every .ttf.
			// The set is checked with File equality, so its entries must be built as new
			// File(cacheDir, name).
			final Set<File> keep = args[0];
			publishProgress();
			File[] files = cacheDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File f = new File(dir, filename);
					return (keep == null || !keep.contains(f)) && filename.endsWith(".ttf");
				}
			});
			int length = files.length;
			int count = 0;
			for (File f : files) {
				try {
					if (f.exists())
						f.delete();
				}
				catch (Exception e) {
					// do nothing ..
				}
				// For example, the third of four files gives (int)(100.0 × 3 / 4) = 75.
				publishProgress((int)(100.0f * ++count / length));

			}
			return null;
		}

		@Override
		protected void onPostExecute(String filename) {
			if (showProgress)
				Toast.makeText(activity,
					activity.getString(R.string.done_delete_font_cache), Toast.LENGTH_LONG).show();
			dismissProgressDialog();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values == null || values.length == 0) return;

			Log.d("ClearFontCacheTask", "onProgressUpdate - " + values[0]);
			if (progressDialog != null)
				progressDialog.setProgress(values[0]);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.d("ClearFontCacheTask",
					"Dialog onCancel... calling cancel(true)");
			dismissProgressDialog();
			cancel(true);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// ProgressBar を非表示
			dismissProgressDialog();
		}
		/**
		 * 明示的に ProgressDialog を破棄する
		 */
		private synchronized void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	/**
	 * キャッシュが削除できるか?
	 * @param cacheDir
	 * @param keep
	 * @return
	 */
	public static boolean canDeleteCache(File cacheDir, final Set<File> keep) {
		// Applies the same filter ClearFontCacheTask deletes by, so it returns true exactly when
		// clearing would delete at least one file.
		File[] files = cacheDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File f = new File(dir, filename);
				return (keep == null || !keep.contains(f)) && filename.endsWith(".ttf");
			}
		});
		if (files.length > 0) {
			return true;
		}
		else {
			return false;
		}
	}
}
