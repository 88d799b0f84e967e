/*
 * Hosts an android.preference screen in a support ListFragment by driving a PreferenceManager it
 * builds itself. onCreate builds the manager and applies the arguments, and onCreateView supplies
 * the ListView. onActivityCreated posts a message whose handling later binds the screen to that
 * list. getPreferenceScreen inflates the screen lazily and stores it in the manager, so every
 * caller gets the same hierarchy. Activity results, stop and destroy are forwarded to the manager,
 * and every hidden manager method goes through call.
 */
package com.selrato.common.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Support ListFragment that shows the android.preference hierarchy of the XML mXmlId (or of the
 * "bundle_xml_id" argument). The screen is inflated on first use, so a preferences file named
 * with getPreferenceManager().setSharedPreferencesName(...) before that (e.g. after super in
 * onActivityCreated or onStart) is the one its values come from. The host activity, when it is an
 * OnPreferenceAttachedListener, hears of the inflated screen.
 * The PreferenceManager calls this needs are hidden API, so they go through reflection.
 */
public class PreferenceListFragment extends ListFragment {
	public static final String BUNDLE_XML_ID = "bundle_xml_id";
	public static final String BUNDLE_PREFERENCE_NAME = "bundle_preference_name";
	/**
	 * Passed to the manager's hidden (Activity, int) constructor in onCreate as its first request
	 * code.
	 */
	private static final int FIRST_REQUEST_CODE = 100;
	private static final int MSG_BIND_PREFERENCES = 0;

	/**
	 * Resource id of the preferences XML, where 0 means an empty screen. A subclass may set it
	 * before onCreate, where a BUNDLE_XML_ID argument overrides it.
	 */
	protected int mXmlId;
	private PreferenceManager mPreferenceManager;
	private ListView mList;

	/**
	 * Bound to the main looper, so the bind runs on the UI thread after the lifecycle call that
	 * posted it has returned.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			if (msg.what == MSG_BIND_PREFERENCES) {
				bindPreferences();
			}
		}
	};

	public interface OnPreferenceAttachedListener {
		public void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	public PreferenceListFragment() {
		super();
	}

	public int getXmlId() {
		return mXmlId;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			// The current mXmlId is the default, so a value set by a subclass survives when the
			// argument is missing.
			mXmlId = args.getInt(BUNDLE_XML_ID, mXmlId);
		}
		// The constructor is hidden, so construct reaches it by reflection and throws
		// IllegalStateException if it can't, which fails onCreate.
		mPreferenceManager = (PreferenceManager) construct(getActivity(), FIRST_REQUEST_CODE);
		// Naming the file here, before any inflation, makes the screen read and write that file.
		if ((args != null) && (args.getString(BUNDLE_PREFERENCE_NAME) != null)) {
			mPreferenceManager.setSharedPreferencesName(args.getString(BUNDLE_PREFERENCE_NAME));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		// ListFragment looks up its list by android.R.id.list, so the id has to be this one.
		mList.setId(android.R.id.list);
		mList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		return mList;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// A subclass showing a layout of its own has no list for ListFragment to take.
		if (view == mList) {
			super.onViewCreated(view, savedInstanceState);
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Bound after the running lifecycle calls, when subclasses have named their file.
		mHandler.sendEmptyMessage(MSG_BIND_PREFERENCES);
	}

	/**
	 * Runs from the handler. It binds only while the view is still this fragment's own list, so it
	 * does nothing after onDestroyView or for a subclass layout. If nothing asked for the screen
	 * earlier, getPreferenceScreen inflates it here.
	 */
	private void bindPreferences() {
		final PreferenceScreen screen = getPreferenceScreen();
		if ((screen != null) && (mList != null) && (getView() == mList)) {
			screen.bind(mList);
			// bind takes the list's clicks; they come back through onListItemClick.
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
					onListItemClick((ListView) parent, v, position, id);
				}
			});
		}
	}

	/** A click on a row clicks its preference. */
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final PreferenceScreen screen = getPreferenceScreen();
		if (screen != null) {
			screen.onItemClick(l, v, position, id);
		}
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	/**
	 * Inflated from mXmlId on the first call (an empty screen when mXmlId is 0); null before
	 * onCreate.
	 */
	public PreferenceScreen getPreferenceScreen() {
		if (mPreferenceManager == null) {
			return null;
		}
		// The manager keeps the screen once setPreferences has run, so only the first call gets
		// null here and inflates.
		PreferenceScreen screen = (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
		if (screen == null) {
			final Context context = getActivity();
			// Example: mXmlId 0 goes to createPreferenceScreen and gives an empty screen. Any
			// other id is inflated from that resource with null as the third argument.
			if (mXmlId != 0) {
				screen = (PreferenceScreen) call("inflateFromResource",
						new Class<?>[] { Context.class, int.class, PreferenceScreen.class }, context, mXmlId, null);
			} else {
				screen = mPreferenceManager.createPreferenceScreen(context);
			}
			// Stores the new screen in the manager so later calls return it instead of inflating
			// again, which also means the listener is told only once.
			call("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
			if (getActivity() instanceof OnPreferenceAttachedListener) {
				((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(screen, mXmlId);
			}
		}
		return screen;
	}

	public Preference findPreference(final CharSequence key) {
		final PreferenceScreen screen = getPreferenceScreen();
		return (screen == null) ? null : screen.findPreference(key);
	}

	/** Whether a preference of this screen has the key. */
	public boolean hasKeyInPreferences(final String key) {
		return (key != null) && (findPreference(key) != null);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the manager, whatever its request code.
		call("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		call("dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroyView() {
		// Drops a bind still waiting in the queue, so it never runs against a list that is going
		// away.
		mHandler.removeMessages(MSG_BIND_PREFERENCES);
		mList = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		call("dispatchActivityDestroy", new Class<?>[0]);
	}

	private static Object construct(final Activity activity, final int firstRequestCode) {
		try {
			final Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			return c.newInstance(activity, firstRequestCode);
		} catch (final Exception e) {
			throw new IllegalStateException("PreferenceManager not available", e);
		}
	}

	/**
	 * Invokes a hidden manager method by name and exact parameter types, looking it up again on
	 * every call. It returns null when there is no manager. An exception thrown by the method
	 * itself is rethrown as IllegalStateException with that exception as the cause. A missing or
	 * unreachable method gets the "not available" message instead.
	 */
	private Object call(final String name, final Class<?>[] types, final Object... args) {
		if (mPreferenceManager == null) {
			return null;
		}
		try {
			final Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(mPreferenceManager, args);
		} catch (final InvocationTargetException e) {
			throw new IllegalStateException("PreferenceManager." + name, e.getCause());
		} catch (final Exception e) {
			throw new IllegalStateException("PreferenceManager." + name + " not available", e);
		}
	}
}
