/*
 * Finds the largest text size at which a string fits a box, builds a one-character bitmap from a
 * font asset, reads the system font scale, and lists font names from asset file names. Both size
 * searches start at a maximum and step the Paint's size down until the text fits or the size falls
 * below MIN_FONT_SIZE. They shrink faster the more the text overflows, and they differ only in how
 * the text's extent is measured. The Paint passed in is mutated and keeps the last size tried.
 * getFontNames hands the asset listing to getFontNamesFromFilenames, which filters and sorts it.
 */
package com.selrato.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;

public class FontUtil {
	/**
	 * Limits of the size search: a requested maximum at or below MIN_FONT_SIZE is replaced by
	 * MAX_FONT_SIZE, and 0 is returned once the size drops below MIN_FONT_SIZE.
	 */
	protected static final int MAX_FONT_SIZE = 320;
	protected static final int MIN_FONT_SIZE = 5;
	/**
	 * Padding added to the measured width and height in getMaxFontSize only; the text-bounds
	 * variant compares the glyph box as is.
	 */
	protected static final float MARGIN_SIZE_X = 4.0f;
	protected static final float MARGIN_SIZE_Y = 4.0f;

	//--------------------------------------------------------------------------------
	/**
	 * 表示可能な最大フォントサイズを取得する
	 * @param text
	 * @param width
	 * @param height
	 * @param paint
	 * @return
	 */
	public static final float getMaxFontSize(final String text, final int width, final int height, final Paint paint) {
		return getMaxFontSize(MAX_FONT_SIZE, text, width, height, paint);
	}

	/**
	 * 表示可能な最大フォントサイズを取得する
	 * @param maxFontSize
	 * @param text
	 * @param width
	 * @param height
	 * @param paint
	 * @return
	 */
	public static final float getMaxFontSize(final int maxFontSize, final String text, final int width, final int height, final Paint paint) {
		return getMaxFontSize(maxFontSize, text, width, height, paint, null);
	}

	/**
	 * 表示可能な最大フォントサイズを取得する<br>
	 * @param maxFontSize 探すフォントの最大サイズ
	 * @param text 表示したい文字列
	 * @param width 表示した領域の幅。MARGIN_SIZE_*をpadding分できるので最小の幅としては小さい方がいい
	 * @param height 表示した領域の高さ。MARGIN_SIZE_*をpadding分できるので最小の高さとしては小さい方がいい
	 * @param paint フォント指定済みのPaintインスタンス
	 * @param bounds 実際に表示される文字列のbounds。指定しなければnull
	 * @return 表示可能な最大のフォントサイズ, 0ならエラー
	 */
	public static final float getMaxFontSize(final int maxFontSize, final String text, final int width, final int height, final Paint paint, final Rect bounds) {
		// A maximum at or below MIN_FONT_SIZE falls back to MAX_FONT_SIZE rather than failing.
		float fontsize = maxFontSize <= MIN_FONT_SIZE ? MAX_FONT_SIZE : maxFontSize;
		final int len = text.length();
		Paint.FontMetrics fm;
		int actual_width, actual_height;
		float step;
		for (; fontsize >= MIN_FONT_SIZE; ) {
			paint.setTextSize(fontsize);
			fm = paint.getFontMetrics();
			// 実際に表示される幅, 高さを取得
			actual_width = (int)(paint.measureText(text) + MARGIN_SIZE_X + 0.5f);
			// Width is the advance of the whole string plus margin, rounded to nearest. Height
			// spans ascent to descent plus margin, so at a given size it is the same for any text.
			actual_height = (int)(Math.abs(fm.ascent) + fm.descent + MARGIN_SIZE_Y + 0.5f);
			// A negative width or height leaves that side unconstrained; zero counts as a limit
			// nothing can meet, since the margin alone exceeds it.
			if (((height >= 0) && (height < actual_height))
				|| ((width >= 0) && (width < actual_width))) {

				// 指定した幅または高さのうち、どちらかオーバーしていれば
				if ((width > 0) && ((actual_width - width) > 0))
					// 幅オーバー
					step = (actual_width - width) / (float)len;
				else if ((height > 0) && ((actual_height - height) > 0))
					// 高さオーバー
					step = (actual_height - height) / 1.5f;
				else
					step = 1.0f;
				// The width overflow is spread over the characters, since each one shrinks with
				// the size; the height overflow is divided by 1.5. Example: width 200 and ten
				// characters measuring 1600 at size 320 give 1604, so the step is 140.4 and the
				// next try is 179.6. Steps under 0.5 are raised to 0.5, and a step that would pass
				// MIN_FONT_SIZE becomes 1, so sizes near the minimum are still tried.
				if (step < 0.5f) step = 0.5f;
				else if (step > (fontsize - MIN_FONT_SIZE)) step = 1.0f;
				fontsize -= step;
				continue;
			}
			// 表示できたのでループ終了
			if (bounds != null) {
				// Only right and bottom are written, relative to the caller's left and top, so
				// bounds must be positioned beforehand.
				bounds.right = bounds.left + actual_width;
				bounds.bottom = bounds.top + actual_height;
			}
			return fontsize;
		}
		// Reached when even MIN_FONT_SIZE overflows; the Paint is left at the last size tried.
		LogUtil.w("getMaxFontSize", "font size not found : given:(" + width + "," + height + "): " + text);
		return 0;
	}

	/**
	 * Paint#getTextBoundsを使って表示可能な最大フォントサイズを取得する<br>
	 * getMaxFontSizeの代替
	 * @param maxFontSize 探すフォントの最大サイズ
	 * @param text 表示したい文字列
	 * @param width 表示した領域の幅
	 * @param height 表示した領域の高さ
	 * @param paint フォント指定済みのPaintインスタンス
	 * @param bounds 実際に表示される文字列のbounds。指定しなければnull
	 * @return 表示可能な最大のフォントサイズ, 0ならエラー
	 */
	public static final float getMaxFontSizeByTextBounds(final int maxFontSize, final String text, final int width, final int height, final Paint paint, final Rect bounds) {
		float fontsize = maxFontSize <= MIN_FONT_SIZE ? MAX_FONT_SIZE : maxFontSize;
		final int len = text.length();
		int actual_width, actual_height;
		float step;
		final Rect r = new Rect();
		for (; fontsize >= MIN_FONT_SIZE; ) {
			paint.setTextSize(fontsize);
			paint.getFontMetrics();
			// 実際に表示される幅, 高さを取得
			paint.getTextBounds(text, 0, text.length(), r);
			// getTextBounds gives the tight box around the drawn glyphs, without margin. Its width
			// excludes side bearings, and its height depends on the actual characters, unlike the
			// font-metric height used by getMaxFontSize.
			actual_width = r.width();
			actual_height = r.height();

			// Same overflow test and step rule as getMaxFontSize, applied to the glyph box.
			if (((height >= 0) && (height < actual_height))
				|| ((width >= 0) && (width < actual_width))) {

				// 指定した幅または高さのうち、どちらかオーバーしていれば
				if ((width > 0) && ((actual_width - width) > 0))
					// 幅オーバー
					step = (actual_width - width) / (float)len;
				else if ((height > 0) && ((actual_height - height) > 0))
					// 高さオーバー
					step = (actual_height - height) / 1.5f;
				else
					step = 1.0f;
				if (step < 0.5f) step = 0.5f;
				else if (step > (fontsize - MIN_FONT_SIZE)) step = 1.0f;
				fontsize -= step;
				continue;
			}
			// 表示できたのでループ終了
			if (bounds != null) {
				bounds.right = bounds.left + actual_width;
				bounds.bottom = bounds.top + actual_height;
			}
			return fontsize;
		}
		LogUtil.w("getMaxFontSize", "font size not found : given:(" + width + "," + height + "): " + text);
		return 0;
	}

	//--------------------------------------------------------------------------------
	/**
	 * Androidのフォント倍率を取得する
	 * @param context
	 * @return
	 */
	public static float getFontScale(final Context context) {
		// Reads the user's system-wide font scale; 1.0 is returned when the setting is absent.
		return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
	}
	//--------------------------------------------------------------------------------
	/**
	 * アセット中のフォントファイルを使って1文字分のBitmapを生成する
	 * @param context
	 * @param fontpath
	 * @param c
	 * @param font_size
	 * @return
	 */
	final public static Bitmap createCharacterBitmap(final Context context,
		final String fontpath, final char c, final int font_size) {

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The typeface is loaded from the asset on every call; fontpath is relative to the assets
		// root.
		paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontpath));
		paint.setTextSize(font_size);

		final Paint.FontMetrics fm = paint.getFontMetrics();
		// Height covers the font's full top-to-bottom extent, so any glyph of this font fits
		// vertically; width is the character's advance truncated to int. A character whose advance
		// is below 1 gives width 0, for which Bitmap.createBitmap throws IllegalArgumentException.
		final int height = (int)(fm.bottom - fm.top);
		final float[] widths = new float[1];
		paint.getTextWidths(String.valueOf(c), widths);
		final int width = (int)widths[0];
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		final Canvas canvas = new Canvas(bitmap);
		// Fills with fully transparent pixels, so only the glyph is visible.
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		// A baseline at -top puts the font's top line at the top edge of the bitmap, which is sized
		// from top to bottom.
		canvas.drawText(String.valueOf(c), 0, -fm.top, paint);
		return bitmap;
	}

	//--------------------------------------------------------------------------------
	/**
	 * フォントリストを取得する
	 * @param context
	 * @param fontlist_dir
	 * @return
	 */
	final public static ArrayList<String> getFontNames(final Context context, final String fontlist_dir) {
		return getFontNamesFromFilenames(DeviceUtil.getAssetFileList(context, fontlist_dir));
	}

	/**
	 * Keeps names ending exactly in lower-case ".ttf", strips that suffix, sorts them, then puts
	 * an empty name first. Example: {"b.ttf", "a.ttf", "c.otf"} gives ["", "a", "b"]. Duplicate
	 * names are kept, and an empty input still yields [""].
	 */
	final public static ArrayList<String> getFontNamesFromFilenames(final String[] filenames) {
		final ArrayList<String> result = new ArrayList<String>();
		// filter font files
		for (final String filename: filenames) {
			if (filename.endsWith(".ttf")) {
				result.add(filename.substring(0, filename.length() - 4));
			}
		}
		Collections.sort(result);
		// add default font
		result.add(0, "");

		return result;
	}

	public static final String fontCacheDir = "tmp/font";
}
