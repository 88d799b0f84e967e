/*
 * Shows a list of font choices (bundled asset fonts plus .ttf/.otf files) and draws each row's
 * sample text in that font. setupTextView turns each row's path into a Typeface through
 * getTypeface. Paths starting with "ttf/" load from assets, other font-file paths load from disk,
 * and a bare name is looked up as "ttf/<name>.ttf" in assets. If loading fails, the row shows an
 * error hint before the sample text in the default typeface. The sample text starts as the current
 * date and time, and setText can replace it.
 */
package com.selrato.common.data;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.selrato.common.R;
import com.selrato.common.util.DateTimeUtil;
import com.selrato.common.util.FontUtil;
import com.selrato.common.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class FontListAdapter extends AbstractFileLoadableListAdapter{

	public final static String assetFontPath = "ttf";
	private String text;

	public FontListAdapter(Context context, String initialPath, ArrayList<String> fontnamesAtAssets){
		super(context, initialPath, fontnamesAtAssets);
		// The default sample text is the current date and time, formatted by DateTimeUtil.
		text = DateTimeUtil.getDateTimeString(mContext, Calendar.getInstance(), true);
	}

	public FontListAdapter(Context context, String initialPath) {
		this(context, initialPath, FontUtil.getFontNames(context, assetFontPath));
	}

	public void setText(String text){
		this.text = text;
	}
	public String getText(){
		return text;
	}

	@Override
	protected void setupTextView(TextView textview, String path){
		Typeface font;
		final int px = 25;
		final int py = 5;
		textview.setPadding(px,py,px,py);
		if(path != null && path.length() > 0){
			// The file-select entry is never loaded as a font, so its font is null and it takes
			// the hint branch below.
			if(sFileSelectItemPath.equalsIgnoreCase(path)){
				font = null;
			}else{
				font = getTypeface(mContext, path);
			}
			if(font == null){
				LogUtil.e("FontListAdapter", "font not found:"+path);
				// Fixed names and files that exist but fail to parse get the "can't load" hint;
				// any other path gets "not found".
				if(isFixedPath(path) || new File(path).exists()){
					textview.setText(mContext.getString(R.string.error_cant_load_file_hint) + text);
				}else{
					textview.setText(mContext.getString(R.string.error_file_not_found) + text);
				}
				textview.setTypeface(Typeface.DEFAULT);
			}else{
				textview.setText(text);
				textview.setTypeface(font);
			}
		}else{
 {
				// An empty or null path stands for the system default font.
				textview.setText("(SYSTEM) \n"+text);
				textview.setTypeface(Typeface.DEFAULT);
			}
		}
	}

	@Override
	protected MyArrayList<String> getAcceptableExtension() {
		return new MyArrayList<String>(".ttf", ".otf");
	}
	public String getCurrentFontpath(){
		return getCurrentPath();
	}

	@Override
	public String getItemString(File file) {
		return file.getAbsolutePath();
	}


	@Override
	protected boolean isFileLoadable(File file) {
		boolean result = false;
		try {
			// Any exception while parsing the file counts as not loadable.
			Typeface font = Typeface.createFromFile(file);
			if(font != null){
				result = true;
			}
		} catch (Exception e) {
			LogUtil.w("FontListAdapter", "invalid file:"+file, e);
		}
		return result;
	}

	protected boolean isValidFileType(String path){
		// The suffix check is case-sensitive, so "A.TTF" is not treated as a font file.
		return path.endsWith(".ttf") || path.endsWith(".otf");
	}
	@Override
	protected boolean isFixedPath(String path){
		// A path is fixed when it is a bare name or sits under the assets' "ttf/" folder, e.g.
		// "Serif" or "ttf/a.ttf" gives true, "/sdcard/a.ttf" gives false.
		return path != null && (!isValidFileType(path) || path.startsWith("ttf/"));
	}

	protected Typeface getTypeface(Context context, String fontpath){
		try{
			Typeface result;
			if(fontpath == null || fontpath.length() == 0){
				result = Typeface.DEFAULT;
			}else if(isValidFileType(fontpath)){
				if(fontpath.startsWith("ttf/")){
					result = Typeface.createFromAsset(context.getAssets(), fontpath);
				}else{
					result = Typeface.createFromFile(fontpath);
				}
			}else{
				// bare font names are looked up among the bundled assets
				String assetpath = "ttf/"+fontpath+".ttf";
				result = Typeface.createFromAsset(context.getAssets(), assetpath);
			}
			return result;
		}catch(Exception e){
			LogUtil.e("FontListAdapter", "getTypeface: path:" + fontpath, e);
			// A null result is how setupTextView detects a load failure.
			return null;
		}
	}


    @Override
    public boolean onClickFileList(Dialog dialog, File file) {
        return true;
    }
}
