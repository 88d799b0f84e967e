/*
 * Shows a dialog in which the user picks a colour from a hue ring, a saturation/value square and
 * an alpha bar, all drawn by one custom view around a shared origin. Touches on those areas update
 * the view's working colour and its preview panel. Lifting a finger inside the preview panel,
 * after pressing there, passes the preview colour to the dialog's wrapper listener, which forwards
 * it to the caller's listener and dismisses the dialog. Layout sizes are static fields, recomputed
 * from screen density whenever a view is constructed.
 */
package com.selrato.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * 色を選択するダイアログ
 */
public class ColorPickerDialog extends Dialog {
	/**
	 * Read when the wheel confirms a colour, not when the dialog is built, so a listener set
	 * through setOnColorChangedListener after onCreate still receives the result.
	 */
	private OnColorChangedListener listener;
	private int initialColor;
	/**
	 * Static label drawn above the alpha bar and shared by every dialog, so the constructor or
	 * setAlphaTitle on any instance changes it for all of them.
	 */
	private static String alphaTitle = "α";

	public interface OnColorChangedListener {
		public void colorChanged(int color);
	}

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;

		// Uses the Japanese label only when the default locale equals Locale.JAPANESE exactly
		// (language only, no country), so a locale such as ja_JP gets the default label.
		alphaTitle = Locale.getDefault().equals(Locale.JAPANESE) ? "透明" : "α";
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Wraps the caller's listener so that confirming a colour in the wheel also closes the
		// dialog.
		OnColorChangedListener l = new OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				listener.colorChanged(color);
				dismiss();
			}
		};

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The wheel sets a fixed size in onMeasure, whatever these fill-parent params ask for.
		setContentView(new ColorWheelView(getContext(), l, initialColor), params);
		setTitle("- Color -");
	}

	/**
	 * Overrides the static label for all instances; constructing a later dialog resets it from the
	 * locale.
	 */
	public void setAlphaTitle(String title) {
		ColorPickerDialog.alphaTitle = title;
	}

	/**
	 * Draws the picker and handles its touches; every shape is placed relative to the origin
	 * (centerX, centerY), to which onDraw translates the canvas and from which onTouchEvent
	 * measures touches.
	 */
	static final class ColorWheelView extends View {
		/**
		 * Static sizing state: these initial values assume a density of 1 and are overwritten by
		 * every constructor, so all instances share the sizes of the most recently built view.
		 */
		private static float density = 1.0f;
		private static Context appContext;
		private static int strokeWidth = (int) (24.0f * density * density);
		private static int padding = (int) (20.0f * density * density);
		private static int wheelSize = (int) (100.f * density * density);
		private static int wheelRadius = (int) (100.f * density * density);

		private static int barLeft = -wheelSize / 2;
		private static int barTop = -wheelRadius / 2;
		private static int barRight = wheelSize / 2;
		private static int barBottom = wheelRadius / 2;

		/**
		 * Alpha bar rectangle to the right of the ring; valueHeight serves as its bottom edge, not
		 * as a height.
		 */
		private static int valueLeft = wheelSize + 20;
		private static int valueRight = wheelSize + 45;
		private static int valueTop = -wheelRadius / 2;
		private static int valueHeight = wheelRadius;

		// プレビュー
		private static int centerX = wheelSize + strokeWidth - padding;
		private static int centerY = wheelRadius;
		/**
		 * The preview panel has the same width as the square and sits below the origin.
		 */
		private static float panelLeft = barLeft;
		private static float panelRight = barRight;
		private static float panelTop = (float) (centerY * 1.2);
		private static float panelBottom = (float) (centerY * 1.5);

		private Paint huePaint;
		private Paint barPaint;
		private Paint valuePaint;
		private Paint previewPaint;

		/**
		 * hue is in degrees as returned by Color.colorToHSV; alpha (0 to 255) is applied by
		 * toColor to colours picked from the square; color is the working colour the alpha bar is
		 * drawn from.
		 */
		private float hue = 0.0f;
		private int alpha = 255;
		private int color;

		/**
		 * dragging is true only for a gesture that started in the preview panel; buttonDown tracks
		 * whether that gesture is currently over the panel.
		 */
		private boolean dragging;
		private boolean buttonDown;

		private OnColorChangedListener colorListener;
		/**
		 * Seven stops with red first and last, so both the sweep gradient and the touch
		 * interpolation close the ring without a seam; the six segments each cover 60 degrees.
		 */
		private final int hueColors[] = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
				0xFFFFFF00, 0xFFFF0000 };
		/**
		 * Replaced by a 20-entry row array on every drawSquare call.
		 */
		private int[] valueColors = { 0xFF000000, 0xFF888888, 0xFFFFFFFF };

		private Shader hueShader;
		private Shader valueShader;

		ColorWheelView(Context context, OnColorChangedListener listener, int initialColor) {
			super(context);
			appContext = context;
			density = appContext.getResources().getDisplayMetrics().density;

			// staticの値を画面密度に合わせて再計算
			strokeWidth = (int) (24.0f * density);
			padding = (int) (20.0f * density);
			wheelSize = (int) (120.f * density);
			wheelRadius = (int) (120.f * density);

			// With density 1.0: strokeWidth 24, padding 20, the square spans -60 to 60 on both
			// axes, the alpha bar x 140 to 165 and y -60 to 120, centerX 124, centerY 120, preview
			// panel y 130 to 170.
			barLeft = -wheelSize / 2;
			barTop = -wheelRadius / 2;
			barRight = wheelSize / 2;
			barBottom = wheelRadius / 2;

			valueLeft = wheelSize + (int) (20.0f * density);
			valueRight = wheelSize + (int) (45.0f * density);
			valueTop = -wheelRadius / 2;
			valueHeight = wheelRadius;

			// プレビュー
			centerX = wheelSize + strokeWidth - padding;
			centerY = wheelRadius;
			panelLeft = barLeft;
			panelRight = barRight;
			panelTop = centerY + 10.0f * density;
			panelBottom = centerY + 50.0f * density;

			this.colorListener = listener;
			this.color = initialColor;
			// Only the hue is taken from the initial colour; alpha stays 255 whatever alpha
			// initialColor carries, while the preview still shows initialColor as given.
			this.hue = getHue(color);
			
			// Null positions spread the stops evenly around the circle from the positive x axis,
			// as the touch interpolation also assumes.
			hueShader = new SweepGradient(0f, 0f, hueColors, null);
			// Placeholder shader; drawSquare replaces it before barPaint is first used.
			valueShader = new LinearGradient(panelLeft, 0, panelRight, 0, valueColors, null, Shader.TileMode.CLAMP);

			huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			huePaint.setStyle(Paint.Style.STROKE);
			huePaint.setShader(hueShader);
			huePaint.setStrokeWidth(strokeWidth);

			barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			barPaint.setStyle(Paint.Style.FILL);
			barPaint.setShader(valueShader);
			barPaint.setStrokeWidth(2);

			valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			valuePaint.setStyle(Paint.Style.FILL);
			valuePaint.setStrokeWidth(2);

			previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			previewPaint.setStyle(Paint.Style.FILL);
			previewPaint.setColor(color);
			previewPaint.setStrokeWidth(5);
		}

		/**
		 * Paints the square as about 200 horizontal lines from value 0 (black) at barTop to value
		 * 1 at barBottom; each line gets a fresh left-to-right gradient of 20 colours with
		 * saturation 0 to 0.95 in steps of 0.05, at the current hue and alpha.
		 */
		private void drawSquare(Canvas c) {
			valueColors = new int[20];

			for (float j = 0; j < 1; j += 0.005f) {
				float i = 0;
				for (int k = 0; k < 20; k++) {
					valueColors[k] = toColor(hue, i, j);
					i += 0.05;
				}

				valueShader = new LinearGradient(barLeft, 0, barRight, 0, valueColors, null, Shader.TileMode.CLAMP);
				barPaint.setShader(valueShader);
				// y = barTop + j * (barBottom - barTop), so j = 0 is the top edge and j = 0.5 lies
				// on the origin.
				c.drawLine(barLeft, barBottom * j + barTop * (1 - j),
						barRight, barBottom * j + barTop * (1 - j), barPaint);
			}
		}

		/**
		 * Draws the working colour from alpha 0 at valueTop to nearly opaque at valueHeight, one
		 * line per 0.005 step, then a white line down the right edge.
		 */
		private void drawAlphaBar(Canvas canvas) {
			for (float i = 0; i < 1; i += 0.005f) {
				valuePaint.setColor(applyAlpha(color, i));

				canvas.drawLine(valueLeft, valueHeight * i + valueTop * (1 - i), valueRight, valueHeight * i + valueTop
						* (1 - i), valuePaint);
			}
			valuePaint.setColor(0xFFFFFFFF);
			canvas.drawLine(valueRight, valueTop, valueRight, valueHeight, valuePaint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Both radii are inset by half the stroke so the ring's outer edge lies at wheelSize:
			// at density 1 the stroke is centred on 108 and covers 96 to 120.
			float rOuter = wheelSize - strokeWidth * 0.5f;
			float rInner = wheelRadius - strokeWidth * 0.5f;
			canvas.translate(centerX, centerY);
			canvas.drawOval(new RectF(-rOuter, -rInner, rOuter, rInner), huePaint);
			drawSquare(canvas);
			drawAlphaBar(canvas);
			canvas.drawRoundRect(new RectF(panelLeft, panelTop, panelRight, panelBottom), 5, 5, previewPaint);

			Paint textPaint = new Paint();
			// Inverts the preview's RGB and forces full alpha so the label contrasts with it:
			// 0xFF336699 becomes 0xFFCC9966.
			textPaint.setColor(~previewPaint.getColor() | 0xff000000);
			textPaint.setTextSize(20);
			textPaint.setAntiAlias(true);
			String text = appContext.getResources().getString(android.R.string.ok);

			// Shifts the label left by 6 density-scaled pixels per character to roughly centre it
			// on x = 0; the text size is 20 unscaled pixels.
			canvas.drawText(text, (0 - (6.0f * density)) * text.length(), panelBottom - (12.0f * density), textPaint);
			canvas.drawText(alphaTitle, valueLeft, valueTop - 10, textPaint);

			// While a press that began on the panel is held, outline the panel: opaque when the
			// finger is over it, half-transparent once it has moved off.
			if (dragging) {
				int c = previewPaint.getColor();
				previewPaint.setStyle(Paint.Style.STROKE);
				if (buttonDown) {
					previewPaint.setAlpha(0xff);
				} else {
					previewPaint.setAlpha(0x80);
				}
				canvas.drawRoundRect(new RectF(panelLeft - 5, panelTop - 5, panelRight + 5, panelBottom + 5), 5, 5,
						previewPaint);
				previewPaint.setStyle(Paint.Style.FILL);
				// setAlpha changed the paint's colour, so the saved colour is restored to keep the
				// preview and the confirmed colour unchanged.
				previewPaint.setColor(c);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// At density 1 the view is (120 + 24) * 2 + 20 = 308 wide and (int) (144 * 2.2) = 316
			// tall.
			int size = (int) (((wheelRadius + strokeWidth) * 2.2));
			setMeasuredDimension((wheelSize + strokeWidth) * 2 + padding, size);
		}

		private static float getHue(int color) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			return hsv[0];
		}

		/**
		 * Example: a = 255, b = 0, p = 0.5 gives 255 + Math.round(-127.5) = 255 - 127 = 128.
		 */
		private static int lerpInt(int a, int b, float p) {
			return a + Math.round(p * (b - a));
		}

		/**
		 * Clamps hue to 0 to 359 and saturation and value to 0 to 1, then converts using the
		 * view's alpha field.
		 */
		private int toColor(float hue, float sat, float value) {
			float[] hsv = new float[3];
			if (hue >= 360) {
				hue = 359;
			} else if (hue < 0) {
				hue = 0;
			}

			if (sat > 1) {
				sat = 1;
			} else if (sat < 0) {
				sat = 0;
			}

			if (value > 1) {
				value = 1;
			} else if (value < 0) {
				value = 0;
			}

			hsv[0] = hue;
			hsv[1] = sat;
			hsv[2] = value;
			return Color.HSVToColor(alpha, hsv);
		}

		/**
		 * alpha is a fraction from 0 to 1, truncated to 0 to 255 (0.5 becomes 127); any alpha
		 * already in color is discarded.
		 */
		private static int applyAlpha(int color, float alpha) {
			return Color.argb((int) (0xFF * alpha), Color.red(color), Color.green(color), Color.blue(color));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// タッチ機能
			final float x = event.getX() - centerX;
			final float y = event.getY() - centerY;
			final float dis = (float) Math.sqrt(x * x + y * y);
			boolean inPanel = false;
			boolean inValue = false;
			boolean inSquare = false;
			boolean inCircle = false;

			// The square is tested first; the ring is any other point within wheelRadius +
			// strokeWidth but farther than wheelRadius - strokeWidth; the panel and alpha bar are
			// checked only for points beyond wheelRadius + strokeWidth.
			if (dis <= wheelRadius + strokeWidth) {
				if (x >= barLeft && x < barRight && y >= barTop && y < barBottom) {
					inSquare = true;
				} else if (dis > wheelRadius - strokeWidth) {
					inCircle = true;
				}
			} else if (x >= panelLeft && x < panelRight && y >= panelTop && y < panelBottom) {
				inPanel = true;
			} else if (x >= valueLeft && y >= valueTop && x < valueRight && y < valueHeight) {
				inValue = true;
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A gesture becomes a panel drag only if it starts in the panel; any other
					// down event falls through to the move handling, so a tap also picks a colour.
					dragging = inPanel;

					if (inPanel) {
						buttonDown = true;
						invalidate();
						break;
					}
					// ボタン以外へのタッチは移動と同じく処理する

				case MotionEvent.ACTION_MOVE:
					if (dragging) {
						// Redraws only when the finger crosses the panel edge, which changes the
						// outline alpha.
						if (buttonDown != inPanel) {
							buttonDown = inPanel;
							invalidate();
						}
					} else {
						if (inCircle) {
							// atan2 gives -π to π; dividing by 2π and adding 1 to negatives maps
							// it onto 0 to 1, clockwise from the positive x axis because screen y
							// grows downward.
							float angle = (float) Math.atan2(y, x);
							float unit = angle / (float) (2 * Math.PI);
							
							unit = unit < 0 ? unit + 1 : unit;

							int color;
							final int[] hsvColors = hueColors;

							if (unit <= 0) {
								color = hsvColors[0];
							} else if (unit >= 1) {
								color = hsvColors[hsvColors.length - 1];
							} else {
								// Mixes the two neighbouring stops: unit 0.25 (straight below the
								// origin) gives p = 1.5, so i = 1 and p = 0.5, blending 0xFFFF00FF
								// and 0xFF0000FF into red 128, green 0, blue 255.
								float p = unit * (hsvColors.length - 1);
								int i = (int) p;
								p -= i;

								int c0 = hsvColors[i];
								int c1 = hsvColors[i + 1];
								int a = lerpInt(Color.alpha(c0), Color.alpha(c1), p);
								int r = lerpInt(Color.red(c0), Color.red(c1), p);
								int g = lerpInt(Color.green(c0), Color.green(c1), p);
								int b = lerpInt(Color.blue(c0), Color.blue(c1), p);

								color = Color.argb(a, r, g, b);
							}

							// Ring colours are opaque and replace the working colour; the hue is
							// re-derived so the square redraws at the new hue.
							this.color = color;
							previewPaint.setColor(color);
							hue = getHue(color);
							invalidate();
						} else if (inSquare) {
							// Scaled by centerX and centerY, not by the square's size: at density
							// 1 the origin gives sat 60 / 124 ≈ 0.48 and value 60 / 120 = 0.5;
							// toColor clamps values past 1.
							float sat = (x - barLeft) / centerX;
							float value = (y - barTop) / centerY;

							// Assigns the field color, since the ring branch's local is out of
							// scope here, so the alpha bar redraws from this colour.
							color = toColor(hue, sat, value);
							previewPaint.setColor(color);
							invalidate();
						} else if (inValue) {
							// 0 at valueTop, 1 at valueHeight: with -60 and 120, y = 30 gives 90 /
							// 180 = 0.5, alpha 127.
							float fraction = (y - valueTop) / (valueHeight - valueTop);
							color = applyAlpha(color, fraction);
							// Kept so later square picks use this opacity.
							alpha = (int) (fraction * 255);
							previewPaint.setColor(color);
							invalidate();
						}
					}
					break;

				// A colour is confirmed only when a panel drag ends over the panel; in this dialog
				// the listener is the wrapper that also dismisses it.
				case MotionEvent.ACTION_UP:
					if (dragging) {
						if (inPanel) {
							colorListener.colorChanged(previewPaint.getColor());
						}
						dragging = false;
						invalidate();
					}
					break;
			}

			// Every event is consumed so the view keeps receiving the rest of the gesture.
			return true;
		}
	}
}
