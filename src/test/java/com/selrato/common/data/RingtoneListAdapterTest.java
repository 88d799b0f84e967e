package com.selrato.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrato.common.R;
import com.selrato.common.view.FileListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ringtone list: add a sound file through the file dialog, remove an added one. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneListAdapterTest {

	@Test
	public void pickedFileJoinsTheListAndAddedFilesCanBeRemoved() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final File dir = new File(Environment.getExternalStorageDirectory(), "sounds");
		dir.mkdirs();
		final File bell = new File(dir, "bell.ogg");
		bell.createNewFile();
		new File(dir, "no.ogg").createNewFile();
		new File(dir, "notes.txt").createNewFile();
		final String old = Uri.fromFile(new File(dir, "old.mp3")).toString();

		final RingtoneListAdapter adapter = new RingtoneListAdapter(activity, null, new MyArrayList<String>(old));
		final ListView list = new ListView(activity);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter.getItemClickListener());
		activity.setContentView(list);
		final List<String> calls = new ArrayList<String>();
		adapter.setOnSelectFileListener(new FileListDialog.OnFileListDialogListener() {
			@Override
			public boolean onClickFileList(final Dialog dialog, final File file) {
				calls.add("file:" + file.getName());
				return !file.getName().equals("no.ogg");
			}
		});
		adapter.setOnAdditionalItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				calls.add("item:" + position);
			}
		});
		adapter.setOnRemoveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				calls.add("remove:" + v.getTag());
			}
		});
		assertEquals(3, adapter.getCount());
		assertEquals(AbstractFileLoadableListAdapter.sFileSelectItemPath, adapter.getItem(2));

		list.performItemClick(adapter.getView(2, null, list), 2, 2);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final ListView files = findList(dialog.getWindow().getDecorView());
		click(files, "sounds/");
		assertEquals(-1, labels(files).indexOf("notes.txt"));
		click(files, "no.ogg");
		assertTrue(dialog.isShowing());
		assertEquals(3, adapter.getCount());
		click(files, "bell.ogg");
		assertFalse(dialog.isShowing());

		final String added = Uri.fromFile(bell).toString();
		assertEquals(added, adapter.getItem(2));
		assertEquals(AbstractFileLoadableListAdapter.sFileSelectItemPath, adapter.getItem(3));
		assertEquals(added, adapter.getCurrentPath());
		assertEquals("[file:no.ogg, file:bell.ogg, item:2]", calls.toString());

		// the system default cannot be removed, an added file can
		assertEquals(View.GONE, adapter.getView(0, null, list).findViewById(R.id.removeButton).getVisibility());
		adapter.getView(1, null, list).findViewById(R.id.removeButton).performClick();
		assertEquals("remove:" + old, calls.get(3));
		assertEquals(-1, adapter.getPosition(old));
	}

	private static ListView findList(final View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> labels(final ListView list) {
		final List<String> labels = new ArrayList<String>();
		final ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add((String) adapter.getItem(i));
		}
		return labels;
	}

	private static void click(final ListView list, final String label) {
		final int i = labels(list).indexOf(label);
		assertTrue(label + " in " + labels(list), i >= 0);
		list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
