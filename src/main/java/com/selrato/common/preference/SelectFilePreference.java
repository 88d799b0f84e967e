/*
 * Lets the user browse the external storage directory tree and store the chosen file or directory
 * path as a string under the preference key. A click opens showFileDialog instead of the
 * DialogPreference dialog. Each directory level is a new list dialog whose first two entries
 * choose the current directory or go up, followed by the sorted entries, with directories marked
 * by a trailing slash. currentPath is static, so all instances share it; the constructors set it
 * from the XML defaultValue, and binding the dialog view shows it as the summary.
 */
package com.selrato.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SelectFilePreference extends DialogPreference{
	
    /**
     * path must end with a slash, since entry names are appended to it and the parent is found by
     * cutting off the last character.
     */
    @SuppressWarnings("unchecked")
	private void showFileDialog(final Context context, final String path) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(path);

		try {
			// listFiles returns null when path is not a readable directory; the loop then throws,
			// and the catch still shows a dialog with only the title.
			final File[] files = new File(path).listFiles();
			ArrayList<String> list_files = new ArrayList<String>();
			for(final File f :  files){
				if(f.isDirectory()){
					list_files.add(f.getName() + "/");
				}else {
					list_files.add(f.getName());
				}
			}
			Collections.sort(list_files);
			// Inserted after sorting so that positions 0 and 1 always mean choose this directory
			// and go up.
			list_files.add(0, "");
			list_files.add(1, "");
			final String[] items = list_files.toArray(new String[0]);

			// ダイアログのアイテムが選択された時
			dialog.setItems(items, new DialogInterface.OnClickListener() {
				// イベントが発生
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						SharedPreferences pref = getSharedPreferences();
						// currentPath takes the value stored before this write, not the new path.
						currentPath = pref.getString(getKey(), currentPath);
						SharedPreferences.Editor editor = getEditor();
						editor.putString(getKey(), path);
						editor.commit();
						break;
					case 1:
						// At the root, going up shows the same directory again.
						if(path.equals(rootPath)){
							Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
							showFileDialog(context, path);
							break;
						}
						// 親ディレクトリ
						String parentFullPath = path.substring(0, path.length() - 1);
						// Example: /s/a/b/ loses its last slash, then is cut after the last
						// remaining slash, giving /s/a/.
						String parentPath = parentFullPath.substring( 0, parentFullPath.lastIndexOf("/") + 1);
						showFileDialog(context, parentPath);
						break;
					default:
						
						if(items[which].endsWith("/")){
							// 次のダイアログを表示する
							showFileDialog(context, path + items[which]);
						}else{
							pref = getSharedPreferences();
							currentPath = pref.getString(getKey(), currentPath);
							editor = getEditor();
							editor.putString(getKey(), path + items[which]);
							editor.commit();
						}
						break;
					}

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog.create().show();
	}
    
	public SelectFilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDefaultPath(attrs);
	}
	public SelectFilePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadDefaultPath(attrs);
	}
	
	/**
	 * Static, so each new instance resets the currentPath shared by all instances; the attribute
	 * is read without a namespace.
	 */
	private static void loadDefaultPath(AttributeSet attrs) {
		String val = attrs.getAttributeValue(null, "defaultValue");
		if(val == null){
			currentPath = rootPath;
		}else{
			currentPath = val;    		
		}
	}
	public void openDialog(Context context) {
		String path = ""; 

		SharedPreferences pref = getSharedPreferences();
		if(pref != null){
			File file = new File(pref.getString(getKey(), rootPath));
			// Starts at the stored path's parent, so /s/music/a.mp3 gives /s/music/.
			path = file.getParent() + "/";
			if(path.startsWith("asset::")) {
				path = rootPath;
			}
		}

		showFileDialog(context, path);
	}
	@Override
    protected void onBindDialogView(View view){
    	Log.d("SelectFilePreference", "onBindDialogView");
		SharedPreferences pref = getSharedPreferences();
		if(pref != null){
			currentPath = pref.getString(getKey(), currentPath);
		}
    	
		setSummary(currentPath);
    	super.onBindDialogView(view);
    }
    
    @Override
    protected void onClick() {
    	// Not calling super keeps the DialogPreference dialog from opening on click.
    	openDialog(getContext());
    };
    


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            SharedPreferences.Editor editor = getEditor();
            // A positive close stores the dialog message text as the value.
            editor.putString(getKey(), (String) getDialogMessage());
            editor.commit();
            notifyChanged();
        }
    }

    public static interface ChangeSummaryListener {
    	public void changeSummaryOfPreferenceScreen(String key, String value);
    }

    private static final String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
    private static String currentPath = "";



}
