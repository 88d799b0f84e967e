/*
 * Lets the user choose an image, crop it and set its alpha and scaling, then hands the result to
 * an OnImageSetListener when OK is pressed. A click on the preview or the button dismisses the
 * dialog and starts the choice on the host activity. The activity must pass its results to
 * onActivityResult, which starts a crop activity and later loads the cropped image into the
 * preview. The crop is kept in a temp JPEG named from a base filename and a file number, so a
 * saved crop is shown again the next time the dialog is built. The activity, base filename and
 * temp folder are static, so every instance shares the latest values.
 */
package com.selrato.common.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.selrato.common.R;
import com.selrato.common.Utils;
import com.selrato.common.util.BitmapUtils;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.PermissionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 画像選択とトリミングを行う共通ダイアログ
 */
public class ImageSelectCropDialog extends AlertDialog implements DialogInterface.OnClickListener {
	public static final String TAG = "ImageSelectCropDialog";
	/**
	 * Request codes sent to the host activity; onActivityResult acts on PICK_FROM_FILE and
	 * CROP_FROM_FILE, while CAN_PICK_FROM_FILE goes only to the permission request.
	 */
	public static final int PICK_FROM_FILE = 1030;
	public static final int CAN_PICK_FROM_FILE = 1029;

	public static final int CROP_FROM_FILE = 2020;

	private Bitmap previewBitmap = null;
	/**
	 * Target crop size: its ratio becomes the crop aspect, and its smaller side is the load size
	 * of the cropped file.
	 */
	private int outputWidth = 0, outputHeight = 0;
	private final CheckBox useImageCheckBox, keepAspectCheckBox;
	private final ImageView imagePreview;
	private final Button imageSelectButton;
	private final OnImageSetListener imageSetListener;
	private final SeekBar alphaSeekBar;
	/**
	 * Appended to the base filename to form the temp file name, so different numbers keep separate
	 * crops.
	 */
	private int fileId;
	/**
	 * Static, so each new dialog replaces the activity that every instance starts intents on and
	 * reads results through.
	 */
	private static Activity activity;
	private boolean imageUsed = false;
	private static String baseFilename = "default";
	private View.OnClickListener beforeStartListener;
	/**
	 * Image returned by the gallery, kept until the crop result so that a copy inside tempDir can
	 * then be deleted.
	 */
	Uri pickedUri;
	
	/**
	 * 選択した画像設定時に呼び出されるインターフェース
	 */
	public interface OnImageSetListener {
		/**
		 * 画像が設定された時の処理
		 * @param imageUsed 画像を使用する
		 * @param previewBitmap プレビューされている画像
		 * @param alpha アルファ値 0～255
		 * @param keepAspect アスペクト比を維持する
		 */
		void onImageSet(boolean imageUsed, Bitmap previewBitmap, int alpha, boolean keepAspect);
	}
	/**
	 * Builds the whole view at once: the preview size, scale mode, alpha, any saved crop and the
	 * enabled states all come from the arguments before the dialog is shown.
	 */
	public ImageSelectCropDialog(final Activity activity, int theme, OnImageSetListener onImageSetListener, final String baseFilename, final int fileIdx, int width, int height,
														 boolean useImage, boolean keepAspect, int alpha) {
		super(activity, theme);
		new StringBuilder("init:").append(width).append("x").append(height);
		setBaseFilename(baseFilename);
		this.outputWidth = width;
		this.outputHeight = height;
		this.fileId = fileIdx;
		ImageSelectCropDialog.activity = activity;
		this.imageSetListener = onImageSetListener;
		
	    Context context = getContext();
        // Only a positive button is added; pressing it reaches onClick, which reports the current
        // choices.
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
	    setIcon(0);

		// 想定フォーマット		・「画像を使う」CheckBox　int imageUsed
	    //				   ・　imageSelectButton　＋　imagePreview
	    //				   ・「アスペクト比を維持する」CheckBox　int keepAspect , FIT_XY / FIT_CENTER
	    //				   ・アルファ値調整SeekBar
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.image_select_crop_dialog, null);
		setView(view);


		// アスペクト比により表示領域の設定
		imagePreview = (ImageView) view.findViewById(R.id.imagePreview);

		// 透過領域を表す背景画像
		imagePreview.setBackgroundResource(R.drawable.transparentbackrepeat);

  		// 指定系に合わせて画像Viewのサイズを切り替える
  		LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams( width, height);
 		// プレビュー画像がレイアウトのサイズを超えないように縦横比を保って制限をかける
 		float vwidth = imagePreview.getLayoutParams().width;
 		float vheight = imagePreview.getLayoutParams().height;
 		// Shrinks the requested size to fit the preview's layout size while keeping its ratio; a
 		// non-positive layout size such as match_parent or wrap_content skips the check. For
 		// 400x300 with a 200x100 limit, width 200 gives height 150, then height 100 gives width
 		// 133.
 		if (0 < vwidth && vwidth < previewParams.width) {
 			previewParams.height = (int)(vwidth * previewParams.height / previewParams.width);
 			previewParams.width = (int)vwidth;
 		}
 		if (0 < vheight && vheight < previewParams.height) {
 			previewParams.width = (int)(previewParams.width * vheight / previewParams.height);
 			previewParams.height = (int)vheight;
 		}
 		previewParams.gravity = Gravity.CENTER_HORIZONTAL;
 		imagePreview.setLayoutParams(previewParams);

		// アスペクト比を保持する場合
 		keepAspectCheckBox = (CheckBox)  view.findViewById(R.id.checkBoxKeepAspect);
		keepAspectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any change marks the image as used, even one caused by setChecked during
				// construction.
				imageUsed = true;//画像が使われたことにする

				if (isChecked) {
					// 元の縦横比を維持して表示
					imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					// 指定領域にムリヤり合わせる
					imagePreview.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
		});
		//TODO このcheckとScaleTypeのifとコードが重複してしまっている
		keepAspectCheckBox.setChecked(keepAspect);
		// setChecked calls the listener only when the state changes, so the scale type is also set
		// here for the case where it does not change.
		if (keepAspect) {
			imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imagePreview.setScaleType(ImageView.ScaleType.FIT_XY);
		}

		alphaSeekBar = (SeekBar) view.findViewById(R.id.seekBarImageAlpha);
		// The progress is the alpha handed to setAlpha, from 0 to 255.
		alphaSeekBar.setMax(255);
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				imageUsed = true;//画像が使われたことにする

				if (imagePreview != null) {
					setAlpha(progress);
				}
			}
		});
		// This fires onProgressChanged, and so applies the alpha, only if the value differs from
		// the current progress.
		alphaSeekBar.setProgress(alpha);
		
		// 保存済みデータがあれば、そこから取得
		try {
			if (previewBitmap != null && !previewBitmap.isRecycled()) {
				previewBitmap.recycle();
			}
			// Loads the crop saved for this base filename and number; a missing file throws and
			// leaves the preview empty.
			previewBitmap = loadBitmapFromFile(ImageSelectCropDialog.activity, ImageSelectCropDialog.baseFilename, fileId );
		} catch (Exception e) {
		}

		if (previewBitmap != null) {
			imagePreview.setImageBitmap(previewBitmap);
			setAlpha(alpha);
		}
		
		imageSelectButton = (Button) view.findViewById(R.id.ImageSelectButton);

		// Shared by the preview and the button: the dialog closes first, then beforeStartListener
		// runs with the clicked view, then the picker starts.
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// 先にダイアログを閉じる
				closeDialog();
				if (beforeStartListener != null) {
					beforeStartListener.onClick(v);
				}

	 			// Below Jelly Bean the gallery is opened directly; from Jelly Bean on, this only
	 			// hands the storage permission and CAN_PICK_FROM_FILE to PermissionUtil and starts
	 			// no intent itself.
	 			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//ギャラリーアプリ側からの返り値を受け取る
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					new StringBuilder("startActivityForResult from ")
							.append(ImageSelectCropDialog.activity.getClass().getName());
					ImageSelectCropDialog.activity.startActivityForResult(intent, PICK_FROM_FILE);
				} else {
					PermissionUtil.canAccessOrRequestPermission(ImageSelectCropDialog.activity, Manifest.permission.READ_EXTERNAL_STORAGE, CAN_PICK_FROM_FILE);
				}
			}
		};
		imagePreview.setOnClickListener(onClickListener);
		imageSelectButton.setOnClickListener(onClickListener);

		useImageCheckBox = (CheckBox) view.findViewById(R.id.useImageCheckBox);
		useImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				imageUsed = true;//画像が使われたことにする

				// Turning the checkbox off disables every other control but keeps the preview
				// bitmap.
				imageSelectButton.setEnabled(isChecked);
				imagePreview.setEnabled(isChecked);
				keepAspectCheckBox.setEnabled(isChecked);
				alphaSeekBar.setEnabled(isChecked);
			}
		});
		useImageCheckBox.setChecked(useImage);
		// As with keepAspect, the enabled states are set directly because setChecked does not call
		// the listener when nothing changes.
		imageSelectButton.setEnabled(useImage);
		imagePreview.setEnabled(useImage);
		keepAspectCheckBox.setEnabled(useImage);
		alphaSeekBar.setEnabled(useImage);
	}
	public ImageSelectCropDialog(Activity activity, OnImageSetListener onImageSetListener, final String baseFilename, final int fileIdx, int width, int height,
									boolean useImage, boolean keepAspect, int alpha) {
		this(activity, 0, onImageSetListener, baseFilename, fileIdx, width, height, useImage, keepAspect, alpha);
	}

	@SuppressLint("NewApi")
	public void setAlpha(int value) {
		// setImageAlpha is used only above API 16; API 16 and older use the older setAlpha(int).
		if (android.os.Build.VERSION_CODES.JELLY_BEAN < android.os.Build.VERSION.SDK_INT) {
			imagePreview.setImageAlpha(value);
		} else {
			imagePreview.setAlpha(value);
		}
	}

	/**
	 * ダイアログを命令的に消す
	 */
	public void closeDialog() {
		dismiss();
	}

	/**
	 * 一時ファイル名を設定する
	 * @param filename 設定するファイル名
	 */
	public void setBaseFilename(String filename) {
		ImageSelectCropDialog.baseFilename = filename;
	}

	static File tempDir = null;

	/**
	 * 一時ファイルのファイルインスタンスを得る
	 * @param context コンテキスト
	 * @param baseFilename ベースのファイル名
	 * @param fileId ファイル番号
	 * @return 一時ファイル
	 */
	public static File getTempFile(Context context, String baseFilename , int fileId) {
		File tempFile;
		// The folder is chosen once per process and reused: the app's external Pictures folder, or
		// internal files if that is missing or not writable. Base "default" with number 3 gives
		// tmp_default3.jpg.
		if (tempDir == null) {
			if ((tempDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)) == null || !tempDir.canWrite()) {
					tempDir =context.getFilesDir();
			}
		}
		
		tempFile = new File(tempDir, "tmp_" + baseFilename + fileId +".jpg");
		return tempFile;
	}

	/**
	 * アクティビティからの返値を処理する。
	 * アクティビティがこのメソッドを確実に呼び出すこと
	 * @param requestCode リクエストコード
	 * @param resultCode 結果
	 * @param resultData 実際のデータ
	 */
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Cancelled results and results without data are ignored.
		if (resultCode != Activity.RESULT_OK || resultData == null) {
			return;
		}
		switch (requestCode) {
			// ギャラリーから選択
			case PICK_FROM_FILE:
				try {
					if (beforeStartListener != null) {
						// beforeStartListener gets null here, so it must accept a null view.
						beforeStartListener.onClick(null);
					}
					pickedUri = resultData.getData();
					new StringBuilder("picked:").append(pickedUri)
							.append(", data:").append(resultData.toString());
					final Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setType("image/*");
					// Checks that some activity answers the crop action before building the
					// request; if none does, a toast is shown and nothing starts.
					boolean canCrop = false;
					try {
						PackageManager packageManager = activity.getPackageManager();
						List<ResolveInfo> cropappList = null;
						if (packageManager != null) {
							cropappList = packageManager.queryIntentActivities(intent, 0);
						}
						canCrop = (cropappList != null && cropappList.size() > 0);
					} catch (Exception e) {
						LogUtil.e(TAG, "doCrop (Crop App not found?)", e);
					}
					if (!canCrop) {
						Toast.makeText(activity, activity.getString(R.string.cant_find_crop_app), Toast.LENGTH_SHORT).show();
						LogUtil.w(TAG, "Cannot find image crop app");
						return;
					}

					intent.setDataAndType(pickedUri, "image/*");
					// The crop app needs read access to the picked URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					File tmpfile = getTempFile(activity, baseFilename, this.fileId);
					Uri outUri = Uri.fromFile(tmpfile);
					new StringBuilder("crop size : ").append(outputWidth).append("x").append(outputHeight)
							.append(", to output:").append(outUri);
					// aspectX and aspectY fix the crop ratio from the output size, so 400x300
					// gives 4:3; output points the crop at the temp file that CROP_FROM_FILE later
					// reads.
					intent.putExtra("aspectX", outputWidth);	// アスペクト比
					intent.putExtra("aspectY", outputHeight);
					intent.putExtra("scale", true);
					intent.putExtra("noFaceDetection", true);
					intent.putExtra("output", outUri);
					try {
						activity.startActivityForResult(intent, CROP_FROM_FILE);
						
						// The dialog closes only once the crop activity has started; on failure it
						// stays open.
						closeDialog();
					} catch (Exception e) {
						if (e instanceof ActivityNotFoundException) {
							Toast.makeText(activity, R.string.error_on_no_crop_activity, Toast.LENGTH_LONG).show();
						}
						LogUtil.e(TAG, "Error in doCrop", e);
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "onActivityResult:", e);
				}
				break;

			case CROP_FROM_FILE:
				try {
					// The crop app may return the image in the data extra or only write it to the
					// output file; both cases end in previewBitmap.
					Bitmap bitmap = null;	// 結果のExtrasにデータが含まれる場合がある

					Bundle extras = resultData.getExtras();
					if (extras != null) {
						new StringBuilder("crop extras:").append(Utils.join(", ", extras.keySet()));
						new StringBuilder("cropped-rect:").append(extras.get("cropped-rect"));
						// bitmapが取得できない場合に例外が出る
						try {
							bitmap = extras.getParcelable("data");
							// A bitmap from the extras is also written to the temp file as JPEG at
							// quality 90, so later dialogs can load it.
							if (bitmap != null) {
								File tmpfile=getTempFile(activity, ImageSelectCropDialog.baseFilename, this.fileId);
								FileOutputStream stream = new FileOutputStream(tmpfile);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
							}
						} catch (Exception e) {
							LogUtil.w(TAG, "getParcelable:", e);	// 警告のみで処理を続ける
						}
					}

					// The old preview is dropped, not recycled: the image view or the listener may
					// still draw it.
					if (previewBitmap != null) {
						previewBitmap = null;
					}
					if (bitmap != null) {	// あればデータを使う
						previewBitmap = bitmap;
					} else {
						// 取得できない時はファイルから再構成する
						try {
							// Loads the temp file scaled by the smaller output side, which is 300
							// for 400x300.
							previewBitmap = loadBitmapFromFile(activity, ImageSelectCropDialog.baseFilename, fileId, Math.min(outputWidth, outputHeight));
						} catch (Exception e) {
							LogUtil.e(TAG, "error on Load Crop Bitmap ", e);
						}
					}
					if (previewBitmap != null) {
						imageUsed = true;//画像が使われたことにする
						// A loaded image turns on the use-image checkbox, whose listener also
						// enables the other controls.
						useImageCheckBox.setChecked(true);
						if (imagePreview != null) { 
							imagePreview.setImageBitmap(previewBitmap );
						}
					}
					if (pickedUri != null) {
						File file = new File(pickedUri.getPath());
						// Only a file in this dialog's own temp folder goes, never the user's picked one.
						if (file.exists() && file.getParentFile().equals(tempDir)) {
							file.delete();
						}
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "onActivityResult:", e);
				}
				break;
		} // switch
	}

	/**
	 * 出力サイズを設定する
	 * @param w 幅
	 * @param h 高さ
	 */
	public void setOutputSize(int w, int h) {
		// The size and fileId are read again when the crop result arrives, so they should not
		// change between the pick and the crop.
		this.outputWidth = w;
		this.outputHeight = h;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * 一時ファイルからBitmapをを読み込む（サイズ指定）
	 * @param context コンテキスト
	 * @param baseFileName ベースファイル名
	 * @param fileIdx ファイル番号
	 * @param size 望む画像サイズ（幅・高さのバランスは保持するので、どっちかひとつを指定する）
	 * @return 読み込んだビットマップ or null
	 */
	public static Bitmap loadBitmapFromFile(Context context, String baseFileName , int fileIdx, int size) {
		File tmpFile=getTempFile(context, baseFileName , fileIdx);
		new StringBuilder("loadBitmapFromFile:").append(tmpFile);
		return BitmapUtils.loadScaledBitmap(tmpFile, size);
	}

	/**
	 * 一時ファイルからBitmapをを読み込む
	 * @param context コンテキスト
	 * @param baseFileName ベースファイル名
	 * @param fileIdx ファイル番号
	 * @return 読み込んだビットマップ or null
	 * @throws FileNotFoundException 一時ファイルが存在しない場合
	 */
	public static Bitmap loadBitmapFromFile(Context context, String baseFileName , int fileIdx) throws FileNotFoundException {
		Bitmap bitmap;
		File tmpFile = getTempFile(context, baseFileName , fileIdx);
		// Throws FileNotFoundException when no crop has been saved for this name and number.
		FileInputStream is = new FileInputStream(tmpFile);//cropに指定したUri、ファイル保存
		new StringBuilder("loadBitmapFromFile:").append(tmpFile);
		bitmap = BitmapFactory.decodeStream(is);
		// decodeStream gives null when the file cannot be decoded, and that null is returned.
		if (bitmap == null) {
			LogUtil.w(TAG, "Saved bitmap cannot be loaded!");
		} else {
			new StringBuilder("loaded:").append(bitmap.getWidth()).append("x").append(bitmap.getHeight());
		}
		return bitmap;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (imageSetListener != null) {
			// Reports the checkboxes and alpha as they are now; previewBitmap may be null if no
			// image was ever loaded.
			imageSetListener.onImageSet(useImageCheckBox.isChecked(), previewBitmap, alphaSeekBar.getProgress(), keepAspectCheckBox.isChecked());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();

		// These keys must match the ones read in onRestoreInstanceState.
		state.putBoolean("useImage", useImageCheckBox.isChecked());
		state.putBoolean("keepAspect", keepAspectCheckBox.isChecked());
		state.putInt("SeekbarAlpha", alphaSeekBar.getProgress());
		state.putParcelable("DataUri", pickedUri);
		// A recycled bitmap cannot be parcelled, so only a live one is saved.
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			state.putParcelable("Data", previewBitmap);
		}

		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// setChecked and setProgress run the control listeners, so the enabled states, scale type
		// and alpha follow the restored values; a missing key reads as false or 0.
		useImageCheckBox.setChecked(savedInstanceState.getBoolean("useImage"));
		keepAspectCheckBox.setChecked(savedInstanceState.getBoolean("keepAspect"));
		alphaSeekBar.setProgress(savedInstanceState.getInt("SeekbarAlpha"));
		pickedUri = savedInstanceState.getParcelable("DataUri");
		// Null when no live bitmap was saved.
		previewBitmap = savedInstanceState.getParcelable("Data");
	}

	/**
	 * このメソッドでアクティビティを再呼び出しを行う前に呼び出す
	 * @param listener 呼び出し前に呼ばれるリスナ
	 */
	public void setBeforeStartForResult(View.OnClickListener listener) {
		// The listener runs when the picker is started from the dialog, with the clicked view, and
		// again when the pick result arrives, with null.
		this.beforeStartListener = listener;
	}

}
