/*
 * Supplies ViewPager pages by creating one Fragment for each entry in a list of Fragment classes,
 * and passes the same argument Bundle to every page. getItem keeps weak references to the
 * fragments it creates, keyed by position, and returns a cached one while it is still alive and
 * attached. destroyItem and removeItem drop those cache entries. Because getItemPosition always
 * answers POSITION_NONE, any notifyDataSetChanged makes the pager rebuild every visible page,
 * including the one removeItem sends after dropping a class. Until initFragments is called, the
 * class list is empty and getCount is zero.
 */
package com.selrato.common.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.selrato.common.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ViewPagerのフラグメントアダプタ
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {

	private static final String TAG = "MyFragmentAdapter";

	/**
	 * Weak references let the system collect a fragment once the pager releases it; a cleared
	 * entry makes getItem create a new instance.
	 */
	SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();
	Bundle args;
	ArrayList<Class<? extends Fragment>> fragmentClasses;

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
		args = new Bundle();
		fragmentClasses = new ArrayList<>();
	}

	/**
	 * Fragmentのインスタンスを生成する
	 * @param _class 生成するフラグメントのクラス
	 * @param args フラグメントに渡す引数
	 * @return 生成したフラグメント、失敗時はnull
	 */
	public static Fragment getNewContentFragment(Class<? extends Fragment> _class, Bundle args) {
		Fragment fragment = null;
		try {
			// The class needs a public no-argument constructor; any failure here is logged and
			// null is returned.
			fragment = _class.newInstance();
			fragment.setArguments(args);
		} catch (Exception ex) {
			LogUtil.e(TAG, "getNewContentFragment:", ex);
		}
		return fragment;
	}

	/**
	 * アダプタ内のフラグメントを生成する
	 * @param fragmentClasses フラグメントのクラス配列
	 * @param args フラグメントに渡す引数
	 */
	public void initFragments(ArrayList<Class<? extends Fragment>> fragmentClasses, Bundle args) {
		this.args = args;
		this.fragmentClasses = fragmentClasses;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		if (object == null) {
			return false;
		}
		// A page matches a view only if its fragment's root view is that same view; a fragment
		// without a view matches nothing.
		View v = ((Fragment) object).getView();
		return (v != null) ? v.equals(view) : false;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragmentClasses.size();
	}

	@Override
	public Fragment getItem(int position) {
		new StringBuilder("getItem:").append(position).append(", args:").append(args);
		try {
			Fragment fragment = null;
			WeakReference<Fragment> reference = fragmentRefs.get(position);
			if (reference != null) {
				fragment = reference.get();
			}
			if ( (fragment == null)
					|| fragment.isDetached()  || fragment.isRemoving()
					) {
				Class<? extends Fragment> _class = null;
				// An out-of-range position leaves _class null and falls back to the last class;
				// with an empty list that index is -1, get throws, and the catch below returns
				// null.
				if (position >= 0 && position < fragmentClasses.size()) {
					_class = fragmentClasses.get(position);
				}
				if (_class == null) {
					// 不明ポジションが指定されている
					_class = fragmentClasses.get(fragmentClasses.size() - 1);	// 最後のフラグメントを使用する
				}
				fragment = getNewContentFragment(_class, args);
				fragmentRefs.put(position, new WeakReference<>(fragment));
			}
			return fragment;
		} catch (Exception e) {
			LogUtil.e(TAG, "ERROR in getItem:", e);
			return null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		new StringBuilder("destroyItem:").append(position).append(", id:").append(fragment.getView());

		// コンテナから現在のビューを削除
		View view = fragment.getView();
		if (view != null) {
			container.removeView(view);
		} else {
			LogUtil.w(TAG, "fragment view is null");
		}

		fragmentRefs.delete(position);			// キャッシュを削除する

		super.destroyItem(container, position, fragment);
	}

	/**
	 * 指定したインデックスのページを削除する
	 * @param index 削除するインデックス
	 * @return 削除したインデックス
	 */
	public int removeItem(int index) {
		Fragment fragment = getItem(index);
		new StringBuilder("removeItem: view:").append(fragment.getView());
		FragmentManager manager = fragment.getFragmentManager();
		// A page that was never instantiated has no manager to remove it from.
		if (manager != null) {
			FragmentTransaction trans = manager.beginTransaction();

			trans.remove(fragment);
			trans.commit();
		}

		fragmentRefs.remove(index);			// 削除したページのキャッシュの消去
		fragmentClasses.remove(index);
		notifyDataSetChanged();				// Adapterへの変更を通知

		return index;
	}

	/**
	 * Returns the one Bundle shared by every page, whatever the position.
	 */
	public Bundle getArgument(int position) {
		return args;
	}
}
