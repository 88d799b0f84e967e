/*
 * Shows an image on a bordered frame background whose fill colour can be changed at runtime: each
 * constructor installs the frame drawable with the background setter suited to the API level, and
 * setColor recolours that same drawable.
 */
package com.selrato.common.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selrato.common.ApiHelper;
import com.selrato.common.R;

/**
 * 動的に周囲の色を設定することができる画像ビュー
 */
public class ConfigurableImageView extends ImageView {

	/**
	 * Loaded from R.drawable.bordered_frame, which must be a GradientDrawable or the cast in each
	 * constructor throws.
	 */
	GradientDrawable background;

	public ConfigurableImageView(Context context) {
		super(context);
		background = (GradientDrawable) getResources().getDrawable(R.drawable.bordered_frame);
		// setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
		if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
			setBackground(background);
		} else {
			setBackgroundDrawable(background);
		}
	}

	public ConfigurableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		background = (GradientDrawable) getResources().getDrawable(R.drawable.bordered_frame);
		if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
			setBackground(background);
		} else {
			setBackgroundDrawable(background);
		}
	}

	public ConfigurableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		background = (GradientDrawable) getResources().getDrawable(R.drawable.bordered_frame);
		if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
			setBackground(background);
		} else {
			setBackgroundDrawable(background);
		}
	}

	/**
	 * 周囲の色を設定する。
	 * @param color 色
	 */
	public void setColor(int color) {
		// mutate() gives this drawable its own state, so the new colour does not spread to other
		// drawables loaded from the same resource.
		GradientDrawable bg = (GradientDrawable)background.mutate();
		bg.setColor(color);
		bg.invalidateSelf();
	}

	/**
	 * リソースから中央部分の画像を設定
	 * @param src 画像ID
	 */
	public void setSource(int src) {
		setImageResource(src);
	}

}
