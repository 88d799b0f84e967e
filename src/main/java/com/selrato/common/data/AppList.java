/*
 * Lists the device's launchable activities, sorted by display name, and shows them through an
 * ArrayAdapter with icon and label. The constructor queries the package manager for main launcher
 * activities, reduces each result to its ActivityInfo, sorts them, moves an optional default app
 * to the front, and builds the adapter from that array. When the context has no package manager,
 * activities and adapter stay null.
 */
package com.selrato.common.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrato.common.util.LogUtil;

import java.util.Collections;
import java.util.Comparator;

public class AppList {
	Context context;
	PackageManager packageManager;
	MyArrayList<ActivityInfo> activities;
	/** Whether a default app was given, which then stands first. */
	boolean hasDefault;
	/**
	 * Static, so building a new AppList replaces the comparator for every instance.
	 */
	static Comparator<PackageItemInfo> comparator;

	public AppList(final Context context) {
		this(context, null);
	}

	public AppList(final Context context, final ActivityInfo defAppInfo) {
		this.context = context;
		packageManager = context.getPackageManager();
		if (packageManager != null) {
			comparator = new PackageItemInfo.DisplayNameComparator(packageManager);
			final Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Each ResolveInfo is reduced to its activityInfo before sorting.
			activities = new MyArrayList<ResolveInfo>(
				packageManager.queryIntentActivities(intent, 0)
			).map(new MyArrayList.Op() {
				@Override
				public final Object Do(final Object info) {
					return ((ResolveInfo)info).activityInfo;
				}
			});
			Collections.sort(activities,  AppList.comparator);
			hasDefault = (defAppInfo != null);
			if (defAppInfo != null) {
				// Removing first keeps the default from being listed twice when it equals a
				// queried entry.
				activities.remove(defAppInfo);
				activities.add(0, defAppInfo);
			}
			// The adapter gets its own array, so later changes to activities do not change the
			// rows, while findInfoFromPackageName still searches activities.
			adapter = new AppListAdapter(this.context, activities.toArray(new ActivityInfo[activities.size()]));
		}
	}

	AppListAdapter adapter;
	public AppListAdapter getAdapter() {
		return adapter;
	}

	public class AppListAdapter extends ArrayAdapter<ActivityInfo> {

		public AppListAdapter(final Context context, final ActivityInfo[] activities) {
			super(context, android.R.layout.activity_list_item, android.R.id.text1, activities);
		}

		public ActivityInfo findInfoFromPackageName(final String _packageName) {
			ActivityInfo info = null;
			if (_packageName != null) {
				try {
					// Any exception from the lookup is logged and null is returned.
					info = activities.find("packageName", _packageName);
				} catch (final Exception e) {
					LogUtil.w("AppList::AppListAdapter", "findInfoFromPackageName:", e);
				}
			}
			return info;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			try {
				final View view = super.getView(position, convertView, parent);
				final ImageView icon = (ImageView)view.findViewById(android.R.id.icon);
				final ActivityInfo info = getItem(position);
				if (info != null) {
					icon.setImageDrawable(info.loadIcon(packageManager));
					final TextView tv = (TextView)view.findViewById(android.R.id.text1);
					// Position 0 gets the "(Default)" suffix when a default app was given.
					if (position != 0 || !hasDefault){
						tv.setText(info.loadLabel(packageManager));
					} else {
						tv.setText(info.loadLabel(packageManager) + " (Default)");
					}
					tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
					tv.setTextColor(Color.BLACK);
				}
				return view;
			} catch (final Exception e) {
				LogUtil.e("AppList::AppListAdapter", "AppListAdapter:", e);
			}
			return null;
		}

		/**
		 * The icon is loaded from the package manager on each call; without a package manager or
		 * item, an error is logged and null returned.
		 */
		public Drawable getIcon(final int position) {
			final ActivityInfo info = getItem(position);
			if (packageManager != null && info != null) {
				return info.loadIcon(packageManager);
			}
			LogUtil.e("AppList::AppListAdapter", "error:" + packageManager + ", " + info);
			return null;
		}
	}

}
