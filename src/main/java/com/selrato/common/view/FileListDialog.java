/*
 * Builds in code an AlertDialog holding a path line and a list, and lets the user walk folders
 * from a start path. show builds the views and the dialog, then changeDirectory fills the list.
 * entries is kept parallel to the shown labels, so a clicked position maps to its File. Folders
 * always open on click. Files, or the current folder via OK when directorySelect is set, go to
 * select, which lets the listener decide whether to close.
 */
package com.selrato.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog that browses the file system from a start folder: ".." goes up, a folder opens, a file is
 * handed to the listener, and the dialog closes when the listener accepts it.
 */
public class FileListDialog {

	public interface OnFileListDialogListener {
		/**
		 * @return true to close the dialog, false to keep it open
		 */
		public boolean onClickFileList(Dialog dialog, File file);
	}

	private final Context context;
	/**
	 * Read each time a folder is listed, so a change takes effect at the next folder change.
	 */
	private FileFilter fileFilter;
	private OnFileListDialogListener listener;
	/**
	 * Read only in show, so it must be set before show is called.
	 */
	private boolean directorySelect = false;
	private boolean showHidden = false;
	private AlertDialog dialog;
	private LinearLayout layout;
	private TextView pathView;
	private ListView listView;
	/**
	 * The folder listed last, which is what OK hands on.
	 */
	private File currentDir;
	/**
	 * Parallel to the adapter's labels: index i in both is the same row.
	 */
	private final List<File> entries = new ArrayList<File>();

	public FileListDialog(final Context context) {
		this.context = context;
	}

	/** Folders pass the filter or not like files do; a null filter lists everything. */
	public void setFileFilter(final FileFilter filter) {
		fileFilter = filter;
	}

	public void setOnFileListDialogListener(final OnFileListDialogListener listener) {
		this.listener = listener;
	}

	/** With true, an OK button hands the folder being shown to the listener. */
	public void setDirectorySelect(final boolean directorySelect) {
		this.directorySelect = directorySelect;
	}

	/** The dialog's content, e.g. to show a notice in it; null before show. */
	public ViewGroup getLayout() {
		return layout;
	}

	/**
	 * @param showHidden whether names starting with '.' are listed
	 */
	public void show(final String startDir, final String title, final boolean showHidden) {
		// Each call builds fresh views and a new dialog, so settings made before it apply.
		this.showHidden = showHidden;
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(context);
		pathView.setPadding(16, 8, 16, 8);
		layout.addView(pathView);
		listView = new ListView(context);
		layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final File file = entries.get(position);
				// The ".." row holds the parent File, so it takes this branch and goes up.
				if (file.isDirectory()) {
					changeDirectory(file);
				} else {
					select(file);
				}
			}
		});

		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(layout)
				.setNegativeButton(android.R.string.cancel, null);
		if (directorySelect) {
			builder.setPositiveButton(android.R.string.ok, null);
		}
		dialog = builder.create();
		// Runs after create so select can reach the dialog, and before show so the list is filled
		// when the dialog appears.
		changeDirectory(new File(startDir));
		dialog.show();
		// getButton returns the button only after show, so the listener is set here.
		if (directorySelect) {
			// Replaces the button's own dismiss so that the listener decides.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					select(currentDir);
				}
			});
		}
	}

	private void select(final File file) {
		// With no listener, any selection closes the dialog.
		if ((listener == null) || listener.onClickFileList(dialog, file)) {
			dialog.dismiss();
		}
	}

	/**
	 * Lists ".." (unless at the root), then folders, then files, each by name. An unreadable folder
	 * shows only "..".
	 */
	private void changeDirectory(final File dir) {
		currentDir = dir;
		entries.clear();
		final List<String> labels = new ArrayList<String>();
		// Null at a file system root, where no ".." row is added.
		final File parent = dir.getParentFile();
		if (parent != null) {
			entries.add(parent);
			labels.add("../");
		}
		final File[] files = dir.listFiles();
		if (files != null) {
			// Example: folders "b" and "A" with files "c.txt" and "a.TXT" sort to A/, b/, a.TXT,
			// c.txt.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(final File a, final File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (final File file : files) {
				// Filtering runs after sorting, so hidden and filtered names simply drop out of
				// the order.
				if ((!showHidden && file.getName().startsWith("."))
						|| ((fileFilter != null) && !fileFilter.accept(file))) {
					continue;
				}
				entries.add(file);
				labels.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		pathView.setText(dir.getAbsolutePath());
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
	}
}
