/*
 * Backs a selectable list of path strings in which one row is checked as the current path and a
 * trailing marker row opens a file picker. getView binds each row, chooses between an index label
 * and a remove button, and forwards row clicks to onItemClick through the enclosing AdapterView.
 * onItemClick either moves the check mark to an ordinary row, or opens a FileListDialog filtered
 * by the subclass's extensions; a loadable pick is recorded as the current path and appended if it
 * is new. add and addAll keep the marker row last, and currentPath and selectedPosition are shared
 * state that these methods and beforeRemoveItem keep in step.
 */
package com.selrato.common.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.common.ApiHelper;
import com.selrato.common.R;
import com.selrato.common.util.InfoNotice;
import com.selrato.common.util.LogUtil;
import com.selrato.common.view.FileListDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public abstract class AbstractFileLoadableListAdapter extends ArrayAdapter<String>
	implements AdapterView.OnItemClickListener, FileListDialog.OnFileListDialogListener {
	private static final String TAG = "AbstractFileLoadableListAdapter";

	public static final boolean HAS_SELECT_FROM_FILE_ITEM = true;
	/**
	 * Marker stored as a list item; a row holding it shows the select-file title instead of a
	 * path.
	 */
	public static final String sFileSelectItemPath = "__SELECT_FILE_ITEM__";

	protected final Context mContext;
	private String currentPath;
	/**
	 * Integer.MIN_VALUE means no row is selected yet, so onItemClick has no old row to uncheck.
	 */
	private int selectedPosition = Integer.MIN_VALUE;
	private boolean useWhiteBackground = true;

	public AbstractFileLoadableListAdapter(final Context context, @Nullable final String path,
		final List<String> items) {

		super(context, R.layout.selectable_list_item_layout, R.id.text1, items);
		mContext = context;
		currentPath = path;
		if (HAS_SELECT_FROM_FILE_ITEM) {
			// This calls the overridden add; since no marker row exists yet, the marker is simply
			// appended after the given items.
			add(sFileSelectItemPath);
		}
	}

	private View.OnClickListener removeButtonListener;
	public void setOnRemoveButtonListener(final View.OnClickListener l) {
		removeButtonListener = l;
	}
	@Override
	public void remove(final String object) {
		// beforeRemoveItem runs while the item is still present, so its getItem(0) and getItem(1)
		// lookups see the old order.
		beforeRemoveItem(object);
		super.remove(object);
	}

	protected void beforeRemoveItem(final String object) {
		// Removing the current path moves the selection to the first row that stays.
		if ((currentPath != null) && (currentPath.equals(object))) {
			// Example: with items [a, b, marker] and current path a, a equals item 0, so b becomes
			// current and sits at index 0 after removal, matching selectedPosition 0; if the
			// current path is not item 0, item 0 becomes current and keeps index 0.
			currentPath = getItem(object.equals(getItem(0)) ? 1 : 0);
			selectedPosition = 0;
			notifyDataSetInvalidated();
		}
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// The row layout's root is cast to LinearLayout and must contain removeButton, itemIndex
		// and text1.
		final LinearLayout view = (LinearLayout)super.getView(position, convertView, parent);
		final String path = getItem(position);
		final ImageButton button = (ImageButton)view.findViewById(R.id.removeButton);
		// The tag carries this row's path, so the click handler removes the item shown when the
		// click happens, even after the view is reused.
		button.setTag(path);
		if (removeButtonListener != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					final String item = (String)v.getTag();
					// The outside listener runs before the removal, so it can still find the item
					// in the adapter.
					removeButtonListener.onClick(v);
					remove(item);
				}
			});
		}
		final TextView tv = (TextView)view.findViewById(R.id.itemIndex);
		tv.setPadding(25, 5, 25, 5);
		// The index is zero padded to two digits, e.g. position 3 shows "03.".
		tv.setText(String.format("%02d.", position));
		// Null, fixed and marker rows cannot be removed, so their button is hidden; only null and
		// fixed rows show the index label, while ordinary rows show the button and hide the index.
		if ((path == null) || isFixedPath(path) || (sFileSelectItemPath.equals(path))) {
			if (sFileSelectItemPath.equals(path)) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
		final CheckedTextView textView = (CheckedTextView)view.findViewById(R.id.text1);
		textView.setPadding(25, 5, 25, 5);
		// The row's own click listener would take the click from the list, so it walks up the
		// parents to the first AdapterView and forwards the click there; with no AdapterView
		// above, the click is dropped.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				ViewGroup parent = (ViewGroup)view.getParent();
				for (; (parent != null) && !(parent instanceof AdapterView); parent = (ViewGroup)parent.getParent()) {
				}
				if (parent != null) {
					// The view's id is passed in the row-id argument, not getItemId.
					getItemClickListener().onItemClick((AdapterView<?>)parent, view, position, view.getId());
				}
			}
		});
		final boolean isChecked;
		if (sFileSelectItemPath.equals(path)) {
			textView.setTypeface(Typeface.DEFAULT);
			textView.setText(mContext.getString(R.string.select_file_title));
			isChecked = false;
		} else {
			// Binding the row whose path equals currentPath updates selectedPosition, so the check
			// mark follows the path when items shift.
			if ((path != null) && (path.length() > 0) && path.equals(currentPath)) {
				selectedPosition = position;
			}
			setupTextView(textView, path);
			isChecked = (position == selectedPosition);
		}
		textView.setChecked(isChecked);
		if (useWhiteBackground) {
			view.setBackgroundColor(Color.WHITE);
		}
		return view;
	}

	protected abstract boolean isFixedPath(final String path);
	protected abstract void setupTextView(final TextView textView, final String item);
	/**
	 * Turns a picked file into the string stored both as a list item and as currentPath.
	 */
	public abstract String getItemString(final File item);

	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * Returns this adapter, so a row click from getView lands in onItemClick unless a subclass
	 * overrides this.
	 */
	public AdapterView.OnItemClickListener getItemClickListener() {
		return this;
	}

	public void setSelectedItem(final String path) {
		currentPath = path;
		// getPosition gives -1 for a path not in the list, which leaves no row checked.
		selectedPosition = getPosition(path);
	}

	private AdapterView.OnItemClickListener additionalItemClickListener;
	public void setOnAdditionalItemClickListener(final AdapterView.OnItemClickListener listener) {
		additionalItemClickListener = listener;
	}

	private FileListDialog.OnFileListDialogListener selectFileListener;
	public void setOnSelectFileListener(final FileListDialog.OnFileListDialogListener listener) {
		selectFileListener = listener;
	}


	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
		final int position, final long id) {

		final LinearLayout row = (LinearLayout)view;
		final CheckedTextView clickedTextView = (row != null ? (CheckedTextView)row.findViewById(R.id.text1) : null);
		final String path = getItem(position);
		if (selectedPosition != Integer.MIN_VALUE) {
			// Clicking the row that is already checked does nothing.
			if (selectedPosition == position) {
				return;
			}

			if (parent != null) {
				final int headerViewsCount = parent instanceof ListView ? ((ListView)parent).getHeaderViewsCount() : 0;
				// Maps the adapter position to an index among the visible children, e.g.
				// selectedPosition 7, first visible position 5 and one header view give 7 - (5 -
				// 1) = 3.
				final int childIndex = selectedPosition - (parent.getFirstVisiblePosition() - headerViewsCount);
				if ((childIndex >= 0) && (childIndex < parent.getChildCount())) {
					final ViewGroup oldRow = (ViewGroup)parent.getChildAt(childIndex);
					if (oldRow != null) {
						final CheckedTextView oldTextView = (CheckedTextView)oldRow.findViewById(R.id.text1);
						if (oldTextView != null) {
							oldTextView.setChecked(false);
						} else {
							LogUtil.e(TAG, "view isnot found:" + oldRow);
						}
					} else {
						LogUtil.e(TAG, "pre item not found:" + parent);
					}
				} else {
					// An old row that is off screen is left alone; it gets its correct check state
					// when getView binds it again.
					LogUtil.w(TAG,  "Unable to get view for desired position, because it's not being displayed on screen.");
				}
			}
		}
		if (sFileSelectItemPath.equals(path)) {
			final FileListDialog fileDialog = new FileListDialog(mContext);
			fileDialog.setFileFilter(new FileFilter() {
				@Override
				public final boolean accept(final File file) {
					// Directories always pass so the user can browse; a file must end with one of
					// getAcceptableExtension's strings, compared ignoring case, and a null list
					// accepts every file.
					if (!file.isDirectory()) {
						final MyArrayList<String> filters = getAcceptableExtension();
						if ((filters != null) &&
							!((file != null)
							&& (filters.grep(
								new MyArrayList.Predicate() {
									@Override
									public final boolean eval(final Object element, final int position) {
										final String filter = ((String)element).toLowerCase();
										final String fn = file.getName();
										// The name must be longer than the extension, e.g.
										// "photo.PNG" with filter ".png" compares ".PNG" and
										// matches, while a file named just ".png" is rejected.
										if (fn.length() <= (filter.length())) {
											return false;
										}
										final String filename = fn.substring(fn.length() - filter.length(), fn.length());
										return filename.equalsIgnoreCase(filter);
									}
								}).size() > 0))
							) {
							return false;
						}
					}
					return true;
				}
			});
			fileDialog.setOnFileListDialogListener(new FileListDialog.OnFileListDialogListener() {

				@Override
				public final boolean onClickFileList(final Dialog dialog, final File file) {
					try {
						// The pick is checked by isFileLoadable, then this adapter's
						// onClickFileList, then the optional selectFileListener; the first refusal
						// returns false and leaves currentPath unchanged.
						if (!isFileLoadable(file)) {
							LogUtil.w(TAG, "file isn't loadable:" + file);
							// mContext is cast to Activity, so the adapter must be built with an
							// Activity context for this notice to appear.
							InfoNotice.showCrouton((Activity)mContext,
								mContext.getString(R.string.error_cant_load_file), Style.ALERT,
									fileDialog.getLayout());
							return false;
						} else {
							if (!AbstractFileLoadableListAdapter.this.onClickFileList(dialog, file)) {
								LogUtil.w(TAG, "overrides method returns false");
								return false;
							} else if ((selectFileListener != null) &&
								!selectFileListener.onClickFileList(dialog, file)) {
								LogUtil.w(TAG, "additional file select listener returns false");
								return false;
							}

							currentPath = getItemString(file);
							// A path already in the list is selected where it stands; a new path
							// is inserted.
							if (getPosition(currentPath) >= 0) {
								selectedPosition = getPosition(currentPath);
							} else {
								// The marker row's position becomes the new item's position,
								// because add inserts before the marker, e.g. [a, b, marker]
								// picked at 2 becomes [a, b, c, marker] with c at 2.
								selectedPosition = position;
								add(currentPath);
								notifyDataSetInvalidated();
							}
							if (row != null) {
								row.invalidate();
							}
							if (additionalItemClickListener != null) {
								additionalItemClickListener.onItemClick(parent, view, position, id);
							}
							return true;
						}
					} catch (final Exception e) {
						LogUtil.e(TAG, "onClickFileList", e);
						InfoNotice.showCrouton((Activity)mContext,
							mContext.getString(R.string.error_cant_load_file), Style.ALERT,
								fileDialog.getLayout());
						return false;
					}
				}
			});
			fileDialog.setDirectorySelect(false);
			File startDir = Environment.getExternalStorageDirectory();
			// Falls back to the filesystem root when external storage is missing or cannot be
			// read.
			if ((startDir == null) || !startDir.canRead()) {
				startDir = new File("/");
			}
			fileDialog.show(startDir != null ? startDir.getAbsolutePath() : "/",
				mContext.getString(R.string.select_file_title), false);
		} else {
			// The clicked row's text view is checked at once instead of waiting
			// for a rebind.
			if (clickedTextView != null) {
				clickedTextView.setChecked(true);
				clickedTextView.invalidate();
			}
			selectedPosition = position;
			currentPath = path;
			if (row != null) {
				row.invalidate();
			}
			if (additionalItemClickListener != null) {
				additionalItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	}

	protected abstract MyArrayList<String> getAcceptableExtension();

	protected abstract boolean isFileLoadable(final File file);

	/**
	 * Hook that subclasses can override to refuse a picked file; by default every pick is
	 * accepted.
	 */
	@Override
	public boolean onClickFileList(final Dialog dialog, final File file) {
		return true;
	}

	@Override
	public void add(final String object) {
		// Taking the marker row out before adding and putting it back after keeps it last whatever
		// is added.
		boolean has_from_file_item = false;
		if (getPosition(sFileSelectItemPath) >= 0) {
			has_from_file_item =  true;
			super.remove(sFileSelectItemPath);
		}
		super.add(object);
		if (has_from_file_item) {
			super.add(sFileSelectItemPath);
		}
	}

	@Override
	public void addAll(final Collection<? extends String> collection) {
		boolean has_from_file_item = false;
		if (getPosition(sFileSelectItemPath) >= 0) {
			has_from_file_item = true;
			super.remove(sFileSelectItemPath);
		}
		// ArrayAdapter.addAll exists only from Honeycomb on; before that, items go one by one
		// through this class's add, which finds no marker row because it was already taken out.
		if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
			super.addAll(collection);
		} else {
			for (final String c: collection) {
				add(c);
			}
		}
		if (has_from_file_item) {
			super.add(sFileSelectItemPath);
		}
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver o) {
		// Null observers are ignored here instead of being passed to the base class.
		if (o != null) {
			super.unregisterDataSetObserver(o);
		}
	}

}
