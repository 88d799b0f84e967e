/*
 * Static Android helpers for views, bitmaps and HTML text. measureView fits a requested size to
 * the display through fitWithinDisplay and lays the view out, and createViewBitmap then draws the
 * laid-out view into an ARGB_8888 bitmap; createViewBitmapWithMeasure runs the two in that order.
 * Other helpers convert dp to pixels, estimate app widget pixel sizes, and compose rounded or
 * fitted rectangular bitmaps. getHTMLTextViewLayout turns an HTML string resource into a Spanned,
 * resolving img sources through ImageGetterByResourceName. Link taps are routed through one shared
 * CustomLinkMovementMethod to an OnLinkClickListener, such as OnStandardLinkClickListener, which
 * splits links into in-app actions and browser intents.
 */
package com.selrato.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selrato.common.ApiHelper;
import com.selrato.common.R;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Final class with a private constructor, so it is never instantiated; all its members are static
 * helpers or nested types.
 */
public final class Widget {
	
	/**
	 * Set as the tag of the HTML TextView in the five-argument getHTMLTextViewLayout, so the text
	 * view can be found in the returned layout, for example with findViewWithTag.
	 */
	public static final String HTML_VIEW_TAG = "htmlView";

	private static final String LOGTAG = "util.Widget";

	private Widget() {
		super();
	}

	/**
	 * convert dp to pixel 
	 *  
	 * @param context
	 * @param dip
	 * @return convert pixel from dip values
	 */
	public static float getPixelsFromDip(final Context context, final float dip) {
		final Resources r = context.getResources();
		// applyDimension with COMPLEX_UNIT_DIP multiplies by display density without rounding:
		// 10dp at density 2.0 gives 20.0f, unlike getPxFromDp, which adds 0.5.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}
	
	public static Point measureView(View view, Point size) {
		// Delegates to the three-argument form, which decides between exact and unspecified
		// measuring from the size alone.
		return measureView(view, size, false);
	}
	
	/**
	 * measure and lay out the view. a given size is shrunk to fit within the display
	 * and written back; without a size the view is measured unspecified.
	 * @param view
	 * @param size
	 * @param include0ness
	 * @return measured size
	 */
	@SuppressWarnings("WeakerAccess")
	public static Point measureView(View view, Point size, boolean include0ness) {
		Point ret = new Point();
		try {
			// A null size or any zero dimension makes the product zero and takes the unspecified
			// branch below.
			if (size != null && size.x * size.y != 0) {
				// Example: 2000x1000 requested on a 1080x1920 display gives scalex 0.54 and scaley
				// 1.92, so scale 0.54 yields 1080x540.
				ret = Widget.fitWithinDisplay(view.getContext(), size.x, size.y);
				LogUtil.d(LOGTAG, "size:"+size+", real:"+ret);
				int widthSpec = MeasureSpec.makeMeasureSpec(ret.x, MeasureSpec.EXACTLY);
				int heightSpec = MeasureSpec.makeMeasureSpec(ret.y, MeasureSpec.EXACTLY);
				view.measure(widthSpec, heightSpec);
				view.layout(0, 0, ret.x, ret.y);
				// Overwrites the caller's Point with the fitted size, so the caller sees the size
				// actually used.
				size.set(ret.x, ret.y);
			} else {
				LogUtil.e("Widget::MakeMeasureSpec", "size is include 0 or null. so measure:"+size);
				// UNSPECIFIED lets the view report its own preferred size, which then becomes the
				// layout size from its current left and top.
				int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				view.measure(widthSpec, heightSpec);
				view.layout(view.getLeft(), view.getTop(), view.getMeasuredWidth(), view.getMeasuredHeight());
				ret.set(view.getMeasuredWidth(), view.getMeasuredHeight());
			}
			LogUtil.d(LOGTAG, "layoutParams:"+view.getWidth()+","+view.getHeight()
					+"\n   measuredParams:"+view.getMeasuredWidth()+","+view.getMeasuredHeight()
					+"\n   scroll:"+view.getScrollX()+","+view.getScrollY());
		} catch(Exception e) {
			// Any exception is logged and swallowed; the returned point is then (0,0) or the
			// fitted size, depending on where the failure happened.
			LogUtil.e(LOGTAG, "measureView:"+e.getStackTrace()[0].toString(), e);
		}
		return ret;
	}

	public static Bitmap createViewBitmapWithMeasure(View content) {
		return createViewBitmapWithMeasure(content, null);
	}
	
	public static Bitmap createViewBitmapWithMeasure(View anchor, Point size) {
		// Must run first: createViewBitmap sizes its bitmap from getWidth and getHeight, which
		// stay zero until the view has been laid out.
		measureView(anchor, size);
		return createViewBitmap(anchor);
	}
	
	public static Bitmap createViewBitmap(View content) {
		// A color of 0 skips the background fill, so areas the view does not paint stay
		// transparent.
		return createViewBitmap(content, 0);
	}		

	
	/**
	 * return the given size shrunk to fit within the display
	 * @param c
	 * @param w
	 * @param h
	 * @return fitted size
	 */
	public static Point fitWithinDisplay(Context c, int w, int h) {
		// Works on a new Point, so the caller's w and h are not modified.
		Point ret = new Point(w, h);
		fitWithinDisplay(c, ret);
		return ret;
	}

	/**
	 * scale the size down to the display size, keeping the aspect ratio
	 * @param px
	 */
	public static void fitWithinDisplay(Context c, Point px) {
		Point disp = DeviceUtil.getDisplaySize(c);
		int w = px.x;
		int h = px.y;
		// Only shrinks, never enlarges; a null display size leaves the point unchanged.
		if (disp != null && (disp.x < w || disp.y < h)) {
			LogUtil.e(LOGTAG, String.format("try to create too large bitmap:(%d, %d) (disp: %d, %d). shrink disp size", w, h, disp.x, disp.y));
			float scalex = ((float)disp.x / w);
			float scaley = ((float)disp.y / h);
			// Takes the smaller of the two ratios so both dimensions fit while keeping the aspect
			// ratio.
			float scale = (scalex > scaley ? scaley:scalex);
			// Math.ceil rounds the scaled values up, for example 0.54 * 1000 = 540.
			w = (int)Math.ceil(scale * w);
			h = (int)Math.ceil(scale * h);
			px.set(w, h);
		}
	}
	
	/**
	 * get screenshot bitmap image from view
	 * @return Bitmap if success. null fail
	 */
	public static Bitmap createViewBitmap(final View source, int backgroundcolor) {
		Bitmap bitmap = null;
		try {
			// With a zero width or height, createBitmap throws IllegalArgumentException; the catch
			// below logs it and null is returned.
			bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			LogUtil.d(LOGTAG, "Scroll:"+source.getScrollX()+", "+source.getScrollY());
			if (source.getScrollX() != 0 || source.getScrollY() != 0) {
				// Shifts the canvas by the view's scroll offset so the scrolled-to region lands at
				// the bitmap origin.
				canvas.translate(-source.getScrollX(), -source.getScrollY());
			}
			if (backgroundcolor != 0) {
				// Filled before the view is drawn, so the view paints over the background color.
				canvas.drawColor(backgroundcolor);
			}
			source.draw(canvas);	
			if (source.getScrollX() != 0 && source.getScrollY() != 0) {
				canvas.restore();
			}
		} catch(Exception e) {
			// Logs the first stack frame, or the message when the stack trace is empty.
			LogUtil.e(LOGTAG, "createViewBitmap:"+(ArrayUtils.isEmpty(e.getStackTrace()) ? e.getMessage() : e.getStackTrace()[0]), e);
		}
		return bitmap;
	}

	public static float getPxFromDp(final Context c,final int dp){
	    final float scale = c.getResources().getDisplayMetrics().density;
	    // The 0.5 is for round-to-nearest when the caller truncates to int; the result stays a
	    // float, for example 48dp at density 1.5 gives 72.5f.
	    return dp * scale + (float)0.5;
	}
	
	/**
	 * calculate the widget pixel size from its cell count
	 */
	public static Point getAppWidgetPixelSizeOld(AppWidgetProviderInfo providerinfo, Resources res, Point defaultAppWidgetSize) {
		int cellMinimumSideInPixels = 74;
		int appWidgetPadding = 2;
		int cellx;
		int celly;
		if (providerinfo != null && providerinfo.minWidth * providerinfo.minHeight != 0) {
			LogUtil.d(LOGTAG,"appWidgetInfo: minWidth:"+providerinfo.minWidth+", minheight:"+providerinfo.minHeight);
			// Integer division turns minimum sizes into cell counts: minWidth 146 gives (146 + 2)
			// / 74 = 2; anything below 72 gives 0, which is clamped to 1 below.
			cellx = (providerinfo.minWidth + appWidgetPadding) / cellMinimumSideInPixels;
			celly = (providerinfo.minHeight + appWidgetPadding) / cellMinimumSideInPixels;
		} else {
			// Fallback when providerinfo is null or has a zero minimum size; the default point is
			// read as a cell count here, not as pixels.
			cellx = defaultAppWidgetSize.x;
			celly = defaultAppWidgetSize.y;
		}
		if (cellx == 0) {
			cellx = 1;
		}
		if (celly == 0) {
			celly = 1;
		}
		
		Point sizepx = new Point();
		float density = res.getDisplayMetrics().density;
		switch (res.getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Example: 2 cells at density 2.0 in portrait give 2 * 80 * 2.0 + 0.5, truncated to
			// 320 px; the 0.5 rounds to nearest.
			sizepx.x = (int)(cellx * 80 * density + 0.5f);
			sizepx.y = (int)(celly * 100 * density + 0.5f);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			sizepx.x = (int)(cellx * 106 * density + 0.5f);
			sizepx.y = (int)(celly * 74 * density + 0.5f);
			break;
		default:
			// Any orientation other than portrait or landscape throws, so callers must handle
			// IllegalStateException.
			throw new IllegalStateException("orientation");
		}
		
		LogUtil.d(LOGTAG, "getSize:"+sizepx.x+","+sizepx.y);
		return sizepx;
	}

	/**
	 * @param appWidgetSize
	 * @param resources
	 * @param defaultAppWidgetSize
	 * @return
	 */
	public static Point getAppWidgetPixelSize(Point appWidgetSize, Resources resources, Point defaultAppWidgetSize) {
		Point calcedSizePx = new Point();
		
		// From API 16 the size is multiplied by density, so it is treated as dp; on older versions
		// it is only stretched by fixed factors.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			float density = resources.getDisplayMetrics().density;
			switch (resources.getConfiguration().orientation) {
			case android.content.res.Configuration.ORIENTATION_PORTRAIT:
				int min_margin_y = 20;
				// Portrait height is the larger of 1.38 times y and y + 20: y = 40 gives max(55,
				// 60) = 60, and y = 100 gives max(138, 120) = 138, before density is applied.
				int adjusted_y = (int)(appWidgetSize.y * 1.38f);
				int adjusted_height = Math.max(adjusted_y, appWidgetSize.y + min_margin_y);
				calcedSizePx.set(
						(int)(appWidgetSize.x * density),
						(int)(adjusted_height * density));
				break;
			case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
				// Landscape adds fixed margins before scaling: 100x40 at density 2.0 gives (130 *
				// 2, 50 * 2) = 260x100.
				float margin_x = 30;
				float margin_y = 10;
				calcedSizePx.set(
						(int)((appWidgetSize.x + margin_x) * density),
						(int)((appWidgetSize.y + margin_y) * density));		
				break;
			default:
				// Any other orientation scales by density with no margins.
				calcedSizePx.set(
						(int)((appWidgetSize.x) * density),
						(int)((appWidgetSize.y) * density));
				break;
			}
		} else {
			// Both factors are 1, so the result is x * 1.1 and y * 1.6, truncated: 100x50 gives
			// 110x80.
			float oneCellWidth = 1;
			float oneCellHeight =  1;
			// a small margin so that the content is fully visible
			calcedSizePx.set((int)(appWidgetSize.x * oneCellWidth * 1.1f), (int)(appWidgetSize.y * oneCellHeight * 1.6f));
		}
		LogUtil.d(LOGTAG,"widget size:"+appWidgetSize.x+","+appWidgetSize.y);
		return calcedSizePx;
	}
	
	public static Point getAppWidgetPixelSize(AppWidgetProviderInfo providerinfo, Resources resources, Point defaultAppWidgetSize) {
		// Uses the provider's minimum width and height as the widget size; providerinfo must not
		// be null here, unlike in getAppWidgetPixelSizeOld.
		Point providerSize = new Point(providerinfo.minWidth, providerinfo.minHeight);
		return getAppWidgetPixelSize(providerSize, resources, defaultAppWidgetSize);
	}
	
	/**
	 * 
	 * @param w
	 * @param h
	 * @param backgroundColor
	 * @return
	 */
	public static Bitmap makeRoundRectBitmap(final int w, final int h, int backgroundColor) {
		// w and h must be positive, or createBitmap throws.
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bm);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(backgroundColor);
		RectF rect = new RectF(0,0,w,h);
		// A fixed 10 px corner radius regardless of density; pixels outside the rounded corners
		// stay transparent.
		float radius = 10.0f;
		cv.drawRoundRect(rect, radius, radius, p);
		return bm;
	}

	public static Bitmap makeRoundRectImage(Bitmap source, int alpha) {
		// The mask and the result match the source's own size, so the source is not scaled.
		return makeRoundRectImage(source.getWidth(), source.getHeight(), source, alpha);
	}
	
	public static Bitmap makeRoundRectImage(final int w, final int h, final Bitmap source, final int alpha) {
		// The white rounded rectangle serves as a mask; under SRC_IN only its alpha matters, not
		// its color.
		Bitmap bm = makeRoundRectBitmap(w, h, Color.WHITE);
		Bitmap bm2 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm2);
		
		Paint p = new Paint();
		canvas.drawBitmap(bm, 0, 0, p);
		// Alpha is set after the mask has been drawn with the opaque default paint, so only the
		// source is faded.
		p.setAlpha(alpha);
		// draw the source only inside the rounded rect mask
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect src = new Rect(0,0,source.getWidth(), source.getHeight());
		Rect dest = new Rect(0,0,w,h);
		// The source is stretched to w by h without keeping its aspect ratio, and kept only where
		// the mask is opaque.
		canvas.drawBitmap(source, src, dest, p);
		// The mask is recycled because its pixels were already drawn into bm2; the returned bitmap
		// belongs to the caller.
		bm.recycle();
		return bm2;
	}
	
	/**
	 * @param resizedsize
	 * @param sizetoselect
	 * @param source
	 * @param alpha
	 * @param backgroundColor
	 * @return
	 */
	public static Bitmap makeRoundRectImage(int resizedsize, int sizetoselect, Bitmap source, int alpha, int backgroundColor) {
		// temp is the faded source with rounded corners at its own size; it is recycled once it
		// has been drawn.
		Bitmap temp = makeRoundRectImage(source.getWidth(), source.getHeight(), source, alpha);
		// The result starts as a rounded rectangle of the target size in backgroundColor, which
		// shows around the fitted image.
		Bitmap rounded = makeRoundRectBitmap(resizedsize, sizetoselect, backgroundColor);
		
		Canvas cv = new Canvas(rounded);
		Paint p = new Paint();
		// Compares width ratio to height ratio; if the image is relatively wider, it fits the
		// width and is centered vertically. Example: 200x100 into 100x100 gives 2.0 > 1.0, so w =
		// 100, h = 50, top = 25, bottom = 75.
		if (((float)temp.getWidth() / resizedsize) > ( (float)temp.getHeight() / sizetoselect)) {
			//横長画像
			int w = resizedsize;
			int h = w * temp.getHeight() / temp.getWidth();
			int top = (sizetoselect - h) / 2;
			int bottom = top + h;
			cv.drawBitmap(temp, 
					new Rect(0,0,temp.getWidth(),temp.getHeight()),
					new Rect(0,top,w,bottom ),
					p);
		}else{
			//縦長画像
			int h = sizetoselect;
			// Example: 100x200 into 100x100 gives h = 100, w = 50, left = 25, right = 75.
			int w = h * temp.getWidth() / temp.getHeight();
			int left = (resizedsize - w) / 2;
			int right = left + w;
			cv.drawBitmap(temp, 
					new Rect(0,0,temp.getWidth(),temp.getHeight()),
					new Rect(left,0,right,h),
					p);
		}
		temp.recycle();
		return rounded;
		
	}

	/**
	 * 
	 * @param width
	 * @param height
	 * @param source
	 * @param alpha
	 * @param backgroundcolor
	 * @param centerCrop keep the aspect ratio and center the source
	 * @return
	 */
	public static Bitmap makeRectImage(int width, int height, Bitmap source, int alpha, int backgroundcolor, boolean centerCrop) {
		Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		// The fill covers the whole bitmap, so it shows wherever the drawn source does not reach.
		canvas.drawColor(backgroundcolor);
		
		Bitmap bitmap = source;
		// With a null source, only the filled bitmap is returned.
		if (bitmap != null) {
			Paint paint = new Paint();
			paint.setAlpha(alpha);
			Rect dstRect = null;
			if (!centerCrop) {
				// Without centerCrop, the source is stretched to the full width and height.
				dstRect = new Rect(0, 0, width, height);
			} else {
				int dheight;
				int dwidth;
				int dtop;
				int dleft;
				// With centerCrop, the whole source is kept and fitted inside, centered, with
				// background bands: 400x200 into 100x100 gives 100x50 at top 25.
				if (((float)bitmap.getWidth() / width) > ((float)bitmap.getHeight() / height)) {
					dwidth = width;
					dheight = bitmap.getHeight() * width / bitmap.getWidth();
					dleft = 0;
					dtop = (height - dheight) / 2;
				} else {
					dheight = height;
					dwidth = bitmap.getWidth() * height / bitmap.getHeight();
					dtop = 0;
					dleft = (width - dwidth) / 2;
				}
				dstRect = new Rect(dleft, dtop, (dleft + dwidth), (dtop + dheight));
			}
			Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		}
		return canvasBitmap;
	}
	
	/**
	 * 
	 * @param d
	 * @return the bitmap of a BitmapDrawable, otherwise the drawable drawn into a new bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable d) {
		Bitmap result = null;
		if (d instanceof BitmapDrawable) {
			// Returns the drawable's own bitmap, not a new one, so recycling the result affects
			// the drawable too.
			result = (((BitmapDrawable)d).getBitmap());
		} else {
			int width = d.getIntrinsicWidth();
			// Drawables without an intrinsic size report -1, so the current bounds are used
			// instead; if both are zero, createBitmap throws.
			if (width <= 0) {
				width = d.getBounds().width();
			}
			int height = d.getIntrinsicHeight();
			if (height <= 0) {
				height = d.getBounds().height();
			}
			
			LogUtil.d(LOGTAG, "iwidth:"+d.getIntrinsicWidth()+", iheight:"+d.getIntrinsicHeight());
			LogUtil.d(LOGTAG, "width:"+d.getBounds().width()+", height:"+d.getBounds().height());
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Overwrites the caller's drawable bounds with the bitmap size before drawing.
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
			result = (bitmap);
		}
		 
		return result;
	}
	
	/**
	 * get the item view of a menu item by reflection
	 * @param mi
	 * @return
	 */
	@Deprecated
	public static TextView getMenuItemView(MenuItem mi) {
		TextView tv = null;
		try {
			// Looks up a non-public getItemView(int, ViewGroup) declared on the menu item's
			// runtime class and calls it with position 0 and no parent.
			Method m = mi.getClass().getDeclaredMethod("getItemView", Integer.TYPE, ViewGroup.class);
			m.setAccessible(true);
			tv = (TextView)m.invoke(mi, 0, null);
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "getMenuItemView", e);
		}
		return tv;
	}
	
	/**
	 * get current display size
	 * @param context
	 * @return display size
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Point getDisplaySize(Context context) {
	    Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    // The ApiHelper flag selects Display.getSize; otherwise the deprecated getWidth and
	    // getHeight are used.
	    if (ApiHelper.HAS_GET_SIZE) {
	        disp.getSize(size);
	    } else {
            size.set(disp.getWidth(), disp.getHeight());
        }
	    return size;
	}
	
	/**
	 * htmlのソースから表示可能なSpannedオブジェクトを取得して返す
	 * 
	 * @param c
	 * @param resid
	 * @param imageScale
	 * @return
	 */
	public static Spanned getHtmlSpanned(Context c, int resid, float imageScale) {
		Resources resources = c.getResources();
		// The cast requires the resource text to be a plain String; getText returns a styled
		// CharSequence for resources with style markup, and the cast then throws
		// ClassCastException.
		String content = (String) resources.getText(resid);
		
		// img sources are resolved by drawable name at the given scale; no tag handler is passed.
		return Html.fromHtml(content, new ImageGetterByResourceName(c).setScale(imageScale), null);
	}
	
	public static View getHTMLTextViewLayout(Context c, int resid, OnLinkClickListener onLinkListener, boolean showDontShowAgain) {
		// The first-time hint is shown exactly when the don't-show-again checkbox is not.
		return getHTMLTextViewLayout(c, resid, onLinkListener, showDontShowAgain, !showDontShowAgain);
	}

	public static LinearLayout getHTMLTextViewLayout(Context c, int resid, OnLinkClickListener onLinkListener, boolean showDontShowAgain, boolean showFirstTimeHint) {
		TextView tv = new TextView(c);
		tv.setTag(HTML_VIEW_TAG);
		tv.setVerticalScrollBarEnabled(true);
		// Inline images are drawn at half their intrinsic size.
		final float imageScale = 0.5f;
		tv.setText(getHtmlSpanned(c, resid, imageScale));
		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		// The movement method is one shared instance, so this call replaces the link listener for
		// every TextView already using it.
		tv.setMovementMethod(CustomLinkMovementMethod.getInstance(c, onLinkListener));
		tv.setPadding(10, 20, 10, 10);
		
		final LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setVerticalScrollBarEnabled(true);
		{
			// Each child has weight 1, so any spare height in the layout is split equally among
			// the children.
			LayoutParams plp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			plp.gravity = Gravity.TOP|Gravity.LEFT;
			plp.weight = 1.0f;
			ll.addView(tv, plp);
		}
		
		if (showFirstTimeHint) {
			TextView firsttimeNote = new TextView(c) ;
			firsttimeNote.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
			firsttimeNote.setText("(このダイアログは初回のみ表示されます)");

			{
				LayoutParams plp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				plp.gravity = Gravity.BOTTOM|Gravity.RIGHT;
				plp.weight = 1.0f;
				ll.addView(firsttimeNote, plp);
			}
		}
		
		if (showDontShowAgain) {
			CheckBox checkbox = new CheckBox(c);
			// The fixed id lets callers find the checkbox in the returned layout with findViewById
			// and read whether it is checked.
			checkbox.setId(R.id.showDontShowAgain);
			checkbox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			checkbox.setText(c.getString(R.string.dont_show_again));
			checkbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
			{
				LayoutParams plp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				plp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				plp.weight = 1.0f;	
				ll.addView(checkbox, plp);			
			}
		}
		
		return ll;
	}
	
	/**
	 * A simpler variant: no tag, hint or checkbox, and the text view fills the layout in both
	 * directions.
	 */
	public static LinearLayout getHTMLTextViewLayout(Context c, int resid, OnLinkClickListener onLinkListener) {
		TextView tv = new TextView(c);
		final float imageScale = 0.5f;
		tv.setText(getHtmlSpanned(c, resid, imageScale));
		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		tv.setMovementMethod(CustomLinkMovementMethod.getInstance(c, onLinkListener));
		tv.setPadding(10, 20, 10, 10);
		
		LinearLayout ll = new LinearLayout(c);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setVerticalScrollBarEnabled(true);
		ll.addView(tv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		return ll;
	}
	/**
	 * htmlタグのリンク部分をクリックさせるためのMovementMethod
	 */
	public static class CustomLinkMovementMethod extends LinkMovementMethod {
		private static Context context;
		/**
		 * One shared instance; each getInstance call overwrites the static context and the
		 * listener.
		 */
		private static CustomLinkMovementMethod instance = new CustomLinkMovementMethod();
		private OnLinkClickListener linkClickListener;

		public CustomLinkMovementMethod() {
		}
		
		public static MovementMethod getInstance(Context c, OnLinkClickListener onLinkClick) {
			context = c;
			instance.setOnLinkClickListener(onLinkClick);
			return instance;
		}

		public void setOnLinkClickListener(OnLinkClickListener linkClick) {
			linkClickListener = linkClick;
		}

		@Override
		public boolean onTouchEvent(TextView link, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_DOWN :
				int x = (int)event.getX();
				int y = (int)event.getY();

				// Converts the touch point into layout coordinates by removing padding and adding
				// scroll, then maps it to a line and a character offset.
				x -= link.getTotalPaddingLeft();
				y -= link.getTotalPaddingTop();

				x += link.getScrollX();
				y += link.getScrollY();

				Layout dlayout = link.getLayout();
				int line = dlayout.getLineForVertical(y);
				int offset = dlayout.getOffsetForHorizontal(line, x);

				// Finds URL spans covering the character under the touch; several may overlap, and
				// only the first is used.
				URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
				
				if (spans.length != 0) {
					// On release, the click goes to the listener if one is set; otherwise
					// URLSpan's default onClick opens the URL.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						LogUtil.d(LOGTAG,"link clicked:"+spans[0].getURL());
						if (linkClickListener != null) {
							linkClickListener.onClick(link, spans[0]);
						} else {
							spans[0].onClick(link);
						}
					} else if (action == MotionEvent.ACTION_DOWN) {
						// On press, the link text is selected, which highlights it until release.
						Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
					}
					// Both press and release on a link are consumed, so the base class does not
					// handle them as well.
					return true;
				}
				// A release outside any link clears an earlier highlight.
				if (action == MotionEvent.ACTION_UP) {
					Selection.removeSelection(buffer);
				}

		    break;

		  }
		  // Other actions such as MOVE or CANCEL, and touches that miss a link, fall through to
		  // LinkMovementMethod.
		  return super.onTouchEvent(link, buffer, event);
		 }
	}
	
	public static interface OnLinkClickListener {
		/**
		 * handle click event when user clicked link
		 * @param link
		 * @param span
		 */
		public void onClick(TextView link, URLSpan span);		
	}
	
	/**
	 * html画像ソースのリソースIDを指定する方法をサポートするためのクラス
	 */
	public static class ImageGetterByResourceId implements Html.ImageGetter{
		Context context = null;
		float scale = 1.0f;
		
		public ImageGetterByResourceId(Context context) {
			this.context = context;
		}

		public ImageGetterByResourceId setScale(float scale) {
			this.scale = scale;
			return this;
		}

		@Override
		public Drawable getDrawable(String source) {
			Resources resources = context.getResources();
			// The source must be a decimal resource id; parseInt throws NumberFormatException
			// otherwise, and it is not caught here.
			int id = Integer.parseInt(source);

			Drawable d = null;
			// An id of 0 is logged, and null is returned instead of a drawable.
			if (id != 0) {
				d = resources.getDrawable(id);
				// The scale is applied to the intrinsic size and rounded: 96 px at 0.5 gives 48.
				int width = Math.round(d.getIntrinsicWidth() * scale);
				int height = Math.round(d.getIntrinsicHeight() * scale);	
				if (source.equals("ic_launcher")) {
					width *= 0.58f;
					height *= 0.58f;
				}
				d.setBounds(0, 0, width, height);
			} else {
				LogUtil.e("ImageGetterImpl", "getDrawable: resource not found:"+source);
			}
			return d;
		}		
	}
	
	/**
	 * html画像ソースのリソース名前を指定する方法をサポートするためのクラス
	 */
	public static class ImageGetterByResourceName implements Html.ImageGetter {
		Context context = null;
		float scale = 1.0f;
		
		public ImageGetterByResourceName(Context context) {
			this.context = context;
		}

		public ImageGetterByResourceName setScale(float scale) {
			this.scale = scale;
			return this;
		}

		@Override
		public Drawable getDrawable(String source) {
			Resources resources = context.getResources();
			// A source like "android:name" looks up a platform drawable; anything else is looked
			// up by name in the app's own package. StringUtils.split drops empty tokens, so
			// "android:" yields one token and takes the app branch.
			String[] symbolName = StringUtils.split(source, ':');
			int id = 0;
			if (symbolName.length == 2 && symbolName[0].equals("android")) {
				id = resources.getIdentifier(symbolName[1], "drawable", symbolName[0]);
			} else {
				id = resources.getIdentifier(source, "drawable", context.getPackageName());
			}
			
			Drawable d = null;
			// A name that does not resolve gives id 0, which is logged, and null is returned.
			if (id != 0) {
				d = resources.getDrawable(id);
				int width = Math.round(d.getIntrinsicWidth() * scale);
				int height = Math.round(d.getIntrinsicHeight() * scale);			
				// The compound assignment truncates to int: 96 px at scale 0.5 gives 48, then 48 *
				// 0.58 = 27.84 becomes 27.
				if (source.equals("ic_launcher")) {
					width *= 0.58f;
					height *= 0.58f;
				}
				d.setBounds(0, 0, width, height);
			} else {
				LogUtil.e("ImageGetterImpl", "getDrawable: resource not found:"+source);
			}
			return d;
		}
	}

	public static interface OnActionTypeListener{
		/**
		 * Receives the host of an in-app link as the action and its path, without the leading
		 * slash, as the target.
		 */
		public void onAction(String actiontype, String pressedTarget);
	}
	
	public static class OnStandardLinkClickListener implements OnLinkClickListener {
		@Nonnull
		private Activity activity;
		@Nonnull
		private OnActionTypeListener actionTypeListener;
		
		public OnStandardLinkClickListener(@Nonnull Activity activity, @Nonnull OnActionTypeListener actionTypeListener) {
			this.activity = activity;
			this.actionTypeListener = actionTypeListener;
		}
		
		@Override
		public void onClick(TextView link, URLSpan target) {
			LogUtil.d(LOGTAG,"onClick on link:"+target.getURL());
			// Links whose text starts with the package name are in-app actions: the package name
			// plus "://show/help" gives actionType "show" and pressedTarget "help".
			if (target.getURL().startsWith(activity.getPackageName())) {
				Uri uri = Uri.parse(target.getURL());
				String actionType = uri.getHost();
				String pressedTarget = uri.getPath();
				// A null path skips the action callback entirely.
				if (pressedTarget != null) {
					if(pressedTarget.startsWith("/")) pressedTarget = pressedTarget.substring(1);
					LogUtil.d(LOGTAG,"tutorial link: action: "+actionType+", type:"+pressedTarget);
					LogUtil.d(LOGTAG, "listener: "+actionTypeListener);
					actionTypeListener.onAction(actionType, pressedTarget);
				}
			} else {
				LogUtil.d(LOGTAG, "standard link:"+target.getURL());
				// Every other link is opened through an ACTION_VIEW intent.
				bootUrlIntent(target.getURL());
			}
		}
		
		public void bootUrlIntent(String url) {
			Uri uri = Uri.parse(url);
			Intent view_link = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK starts the viewer in its own task; if no activity handles the URI,
			// startActivity throws ActivityNotFoundException, which is not caught here.
			view_link.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// EXTRA_APPLICATION_ID carries the app's package name, so a browser can reuse the
			// window it opened for this app.
			view_link.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
			activity.startActivity(view_link);
		}
	}
	
	/**
	 * Dialog click callback that also passes the checked state of a checkbox.
	 */
	public interface OnClickWithCheckedListener {
		public void onClick(DialogInterface dialog, int which, boolean isChecked);
	}
}
