/*
 * A checkbox-style preference that opens an image select-and-crop dialog when clicked and records
 * in shared preferences whether a background image is used, plus its alpha and keep-aspect flags
 * under keys derived from this preference's key. The dialog is built once by getDialog and reused,
 * with its file id and output size refreshed on later calls. A click reads the activity, size and
 * file id fields, so setActivity, setSize and setFileId are meant to be called first. When the
 * dialog reports a result, the inner listener writes the flags and runs the callback from
 * setOnImageSetRunner. Static helpers find, copy, delete and load the image files by file id
 * through the dialog class, under one shared base name.
 */
package com.selrato.common.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selrato.common.util.DeviceUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.ImageSelectCropDialog;

import java.io.File;

public class BackgroundImageSettingPreference extends CheckBoxPreference {
	/**
	 * Base name passed to every file and bitmap helper, so stored images for different file ids
	 * differ only by id.
	 */
	static String backgroundImageName = "backgroundImage";
	ImageSelectCropDialog dialog;
	Bitmap bitmap;
	Activity activity;
	int outputWidth, outputHeight;
	int fileId = 0;
	boolean defaultValue = false;
	Runnable imageSetRunner = null;
	
	public BackgroundImageSettingPreference(Context context) {
		super(context, null,0);
	}
	
	public BackgroundImageSettingPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BackgroundImageSettingPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The attribute is read with a null namespace; parseBoolean yields false for anything
		// other than "true", ignoring case. The one-argument constructor skips this, so
		// defaultValue stays false there.
		defaultValue = Boolean.parseBoolean(attrs.getAttributeValue(null, "default_value"));
	}

	/**
	 * For example, key "bg" gives "bg_alpha"; the instance overloads below apply the same suffixes
	 * to this preference's own key.
	 */
	public static String getAlphaKey(String key){
		return key + "_alpha";
	}
	public static String getKeepAspectKey(String key){
		return key + "_keep_aspect";
	}

	public String getAlphaKey(){
		return getAlphaKey(getKey());
	}
	public String getKeepAspectKey(){
		return getKeepAspectKey(getKey());
	}
	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);
		initSummary();

		return v;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public void setSize(int width, int height){
		this.outputWidth = width;
		this.outputHeight = height;
	}
	
	public void setFileId(int id){
		this.fileId = id;
	}
	
	public void initSummary() {
	}

	public boolean getSetting() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(getKey(), false);
	}
	
	public int getSettingAlpha(){
		// Falls back to 255 when no alpha has been stored yet.
		return getSharedPreferences().getInt(getAlphaKey(), 255);
	}
	public boolean getSettingKeepAspect(){
		return getSharedPreferences().getBoolean(getKeepAspectKey(), true);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}
	
	@Override
	protected void onClick() {
		getImageDialog().show();
	}

	public void setOnImageSetRunner(Runnable runnable) {
		imageSetRunner = runnable;
	}

	/**
	 * Arguments are copied into the fields so that later clicks reuse them. On first use the
	 * dialog is built with the current stored flag, aspect and alpha, and gets the title. Later
	 * calls only update file id and output size, so a different activity passed later does not
	 * rebuild the dialog.
	 */
	public ImageSelectCropDialog getDialog(Activity activity, int fileId, int outputWidth, int outputHeight){
		this.activity = activity;
		this.outputWidth = outputWidth;
		this.outputHeight = outputHeight;
		this.fileId = fileId;
		if(dialog == null){
			dialog = new ImageSelectCropDialog(this.activity, new OnImageSetListener(), backgroundImageName, this.fileId, this.outputWidth, this.outputHeight, getSetting(), getSettingKeepAspect(), getSettingAlpha());
			dialog.setTitle(getTitle());
		}else {
			dialog.setFileId(this.fileId);
			dialog.setOutputSize(this.outputWidth, this.outputHeight);
		}
		return dialog;
	}
	
	public void closeDialog(){
		if(dialog != null && dialog.isShowing())
			dialog.closeDialog();
	}
	
	public static File getTempFile(Context c, int fileId){
		return ImageSelectCropDialog.getTempFile(c, backgroundImageName, fileId);
	}
	
	/**
	 * Returns false when the source file is missing; otherwise returns whatever
	 * DeviceUtil.copyFile reports.
	 */
	public static boolean copyTempFile(Context context, int fromId, int toId){
		File inFile = getTempFile(context, fromId);
		if(!inFile.exists())
			return false;
			
		return DeviceUtil.copyFile(inFile, getTempFile(context, toId));
	}
	/**
	 * Returns true whenever the file existed, even if the immediate delete failed and removal was
	 * deferred to VM exit via deleteOnExit.
	 */
	public static boolean deleteTempFile(Context c, int fileId){
		File f = getTempFile(c, fileId);
		if(f.exists()){
			if(!f.delete())
				f.deleteOnExit();
			return true;
		}else
			return false;
	}
	/**
	 * Any exception while loading is swallowed and null is returned, so callers must handle a null
	 * bitmap.
	 */
	public static Bitmap getBitmap(Context context, int fileId){
		Bitmap bitmap= null;
		try{
			bitmap = ImageSelectCropDialog.loadBitmapFromFile(context, backgroundImageName, fileId);
		}catch(Exception e){}
		
		return bitmap;
	}
	
	public static Bitmap getBitmap(Context context, int fileId, int subId){
		Bitmap bitmap= null;
		try{
			bitmap = ImageSelectCropDialog.loadBitmapFromFile(context, backgroundImageName, fileId, subId);
		}catch(Exception e){}
		
		return bitmap;
	}

	public class OnImageSetListener implements ImageSelectCropDialog.OnImageSetListener{

		@Override
		public void onImageSet(boolean use, Bitmap bitmap, int alphaValue, boolean keepAspect){
			BackgroundImageSettingPreference.this.bitmap = bitmap;
			BackgroundImageSettingPreference.this.setChecked(use);
			// Persistence follows use; the editor writes below still store the flag explicitly in
			// either case.
			BackgroundImageSettingPreference.this.setPersistent(use);
			if(BackgroundImageSettingPreference.this.bitmap == null){
				LogUtil.w("BackgroundImageSettingPreference", "image is null. so disable image");
				SharedPreferences prefs = getSharedPreferences();
				prefs.edit().putBoolean(getKey(), false).commit();
			}else {
				SharedPreferences prefs = getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getKey(), use);
				if(use){
					editor.putInt(getAlphaKey(), alphaValue);
					editor.putBoolean(getKeepAspectKey(), keepAspect);
				}
				editor.commit();
				BackgroundImageSettingPreference.this.imageSetRunner.run();
			}
		}
	}
	
	/**
	 * Reads the fields filled by the setters, or by an earlier getDialog call.
	 */
	private ImageSelectCropDialog getImageDialog() {
		return getDialog(activity, fileId, outputWidth, outputHeight);
	}
	public void setBeforeStartForResultListener(
			android.view.View.OnClickListener l) {
		getImageDialog().setBeforeStartForResult(l);
	}
}
