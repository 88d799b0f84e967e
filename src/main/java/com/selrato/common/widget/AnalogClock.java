/*
 * Draws an analog clock with hour and minute hands on a custom View. The face is either a drawable
 * dial scaled to the view or, after setDialDraw(true), a circle plus twelve dots or numerals
 * painted directly. In painted mode, effectHour can enlarge or embolden the current and next hour.
 * updateTime and onAttachedToWindow pass the time to refreshTime, which stores fractional hours
 * and minutes and marks the view dirty; onMeasure saves the size that drawLines centres everything
 * on. setRotate turns the whole view, either through View.setRotation or, when the HONEYCOMB check
 * fails, by rotating the canvas in draw.
 */
package com.selrato.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.selrato.common.ApiHelper;
import com.selrato.common.R;
import com.selrato.common.util.LogUtil;

/**
 * This widget display an analogic clock with two hands for hours and minutes. TODO: make this view
 * more generic to support second hand too
 */
public class AnalogClock extends View implements RotateLayoutableWidget {

    /**
     * Set when the size or the time changes; drawLines clears it and recomputes the dial bounds
     * once for each change.
     */
    private boolean dirty;

    private Context context;
    
    private Time time = null;
    /**
     * minutes holds whole minutes, while hours adds the minute fraction, so 14:30 gives hours 14.5
     * and minutes 30.
     */
    private float minutes;
    private float hours;
    
    private int dialWidth;
    private int dialHeight;
    
    private Drawable dialDrawable;
    private Drawable hourHand;
    private Drawable minuteHand;

    /**
     * When true, the face is painted with lines and text instead of dialDrawable; showDial
     * controls only the outer circle and effectHour the hour emphasis.
     */
    private boolean dialDraw = false;
    private boolean showDial = true;
    private boolean effectHour = false;
    private int dialType = 0; // 0: dot, other: Arabic numerals
    
    private ClockDrawer clockDrawer;

    /**
     * Sizes saved by onMeasure; drawLines centres and sizes everything on these rather than on
     * getWidth and getHeight.
     */
    private int measuredWidth;
    private int measuredHeight;

    Typeface typeface;
    private int color = Color.WHITE;
    /**
     * Only the alpha byte of dialColor is used, to set the dial drawable's opacity.
     */
    private int dialColor = Color.argb(80, 0, 0, 0);

    /**
     * Multiplies stroke widths and text sizes when drawing.
     */
    private float density;
    private float rotationAngle = 0;

    public class ClockDrawer {
    }

    public AnalogClock(final Context context) {
        this(context, null);
    }

    public AnalogClock(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogClock(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        time = new Time();

        typeface = Typeface.DEFAULT;

        // Any failure while loading resources is logged and leaves the remaining fields at their
        // defaults, so the view is still constructed.
        try {
            Resources r = this.context.getResources();
            this.density = r.getDisplayMetrics().density;
            // Example: a display density of 1.0 becomes 1.5, while 2.0 is kept.
            if (density <= 1.3f) {
                density = 1.5f;
            }

            TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AnalogClock, defStyle, 0);

            // Each drawable comes from its XML attribute when set, otherwise from the library's
            // default resource.
            dialDrawable = a == null ? null : a.getDrawable(R.styleable.AnalogClock_dial);
            if (dialDrawable == null) {
                dialDrawable = r.getDrawable(R.drawable.clock_dial);
            }

            hourHand = a == null ? null : a.getDrawable(R.styleable.AnalogClock_hand_hour);
            if (hourHand == null) {
                hourHand = r.getDrawable(R.drawable.clock_hand_hour);
            }

            minuteHand = a == null ? null : a.getDrawable(R.styleable.AnalogClock_hand_minute);
            if (minuteHand == null) {
                minuteHand = r.getDrawable(R.drawable.clock_hand_minute);
            }

            dialWidth = dialDrawable.getIntrinsicWidth();
            dialHeight = dialDrawable.getIntrinsicHeight();

        } catch (final Exception e) {
            LogUtil.e("AnalogClock", "Error in init:", e);
        }
    }

    /**
     * Stores the given Time by reference and recomputes the hand positions from it.
     */
    public void updateTime(final Time currentTime) {
        time = currentTime;
        refreshTime();
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public void setColor(final int color, final int dial) {
        this.color = color;
        this.dialColor = dial;
    }

    public void setFont(final Typeface typeface) {
        this.typeface = typeface;
    }
    

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (time == null) {
            time = new Time();
        }
        refreshTime();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Each axis scale is the offered size over the dial size, or 1 when that axis is
        // unconstrained; taking the smaller keeps the aspect ratio. Example: a 200x200 dial
        // offered at most 300 wide and exactly 150 high gives scale 0.75 and asks for 150x150.
        final float widthScale = widthMode != MeasureSpec.UNSPECIFIED ?
            (float) widthSize / (float) dialWidth : 1f;
        final float heightScale = heightMode != MeasureSpec.UNSPECIFIED ?
            (float) heightSize / (float) dialHeight : 1f;
        final float scale = Math.min(widthScale, heightScale);

        // The resolved sizes are kept as well, because drawLines uses them for the centre and for
        // the painted face.
        setMeasuredDimension(measuredWidth = resolveSize((int) (dialWidth * scale), widthMeasureSpec),
            measuredHeight = resolveSize((int) (dialHeight * scale), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        dirty = true; // dial bounds are updated on next draw
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        drawLines(canvas);
    }
    
    protected void drawLines(final Canvas canvas) {
        // The dirty flag is consumed here, so bounds are recomputed on this draw only.
        boolean changed = dirty;
        if (changed) {
            dirty = false;
        }

        int availableWidth = measuredWidth;
        int availableHeight = measuredHeight;

        int x = availableWidth / 2;
        int y = availableHeight / 2;

        final Drawable dial = dialDrawable;
        // A painted face fills the measured size, while a drawable dial keeps its intrinsic size
        // and is fitted by scaling the canvas below.
        int w = dialDraw ? this.measuredWidth : dial.getIntrinsicWidth();
        int h = dialDraw ? this.measuredHeight : dial.getIntrinsicHeight();

        boolean scaled = false;
        float baseWidth = 3f * 1f;
        float slen = 15f * 1f;
        // A drawable dial of a different size is handled by scaling the canvas about the centre by
        // the smaller ratio. Dial and hands are then drawn in dial units, with base stroke 3 and
        // tail 15.
        if (!dialDraw && (availableWidth != w || availableHeight != h)) {
            scaled = true;
            float scale = Math.min((float) availableWidth / (float) w,
                (float) availableHeight / (float) h);
            canvas.save();
            canvas.scale(scale, scale, x, y);
        } else {
            // Otherwise, widths grow with the short side. The division by 80 is integer, so a 400
            // px side gives sqrt(6) - 1 ≈ 1.45, a stroke of about 4.35 and a tail of about 21.7,
            // and any side under 80 gives 0.
            final double scale = (float) (Math.sqrt((availableHeight >= availableWidth ? availableWidth : availableHeight) / 80 + 1) - 1);
            baseWidth = (float) (baseWidth * scale);
            slen = (float) (slen * scale);
        }

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }

        // update the dial bounds when the size has changed
        if (changed) {
            if (dial != null) {
                dial.setBounds(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
            }
        }

        if (dialDraw) {
            paint.setColor(color);
            // The ring leaves a tenth of the short side as margin and subtracts the stroke so it
            // stays inside the view. Example: short side 400, baseWidth 4.35 and density 2 give
            // stroke 8 and radius 172.
            int baseWidthStroke = (int) (baseWidth * density * 0.95f);
            paint.setStrokeWidth(baseWidthStroke);
            paint.setStyle(Style.STROKE);
            int shortSide = w < h ? w : h;
            double hourRadius = 0.9 * shortSide / 2.0 - baseWidthStroke;
            if (showDial) {
                canvas.drawCircle(x, y, (float) hourRadius, paint);
            }
            // Numerals are an eighth of the radius times density, so radius 172 at density 2 gives
            // 43.
            double numeralSize = density * hourRadius / 8;
            paint.setStrokeWidth(1);
            if (dialType == 0) {
                paint.setStyle(Style.FILL);
                // Dot radius is density*hourRadius/150, raised to 1 when smaller.
                double dotRadius = density * hourRadius / 150;
                double r = 0.95 * hourRadius - dotRadius;
                if (dotRadius < 1) {
                    dotRadius = 1;
                }
                if (effectHour) {
                    // The current hour and the following one, both 0..11, are emphasised.
                    // hourFraction is the fraction of the current hour that has passed.
                    final int nowhour12 = time.hour % 12;
                    final int nexthour12 = (nowhour12 + 1) % 12;
                    final float hourFraction = minutes / 60f;
                    for (int lh = 0; lh < 12; lh++) {
                        final int hour12 = lh == 0 ? 12 : lh;
                        // dight counts the label's digits. Shifting left by a quarter of the text
                        // size per digit roughly centres the label horizontally, and adding half
                        // the size to y lowers the baseline to centre it vertically.
                        final int dight = hour12 > 9 ? 2 : 1;
                        // The labels sit on their own radius; r stays the dots' radius.
                        final double labelR = 0.95 * hourRadius - numeralSize / 2;
                        // Example: at 14:30, nowhour12 is 2, nexthour12 is 3 and hourFraction is
                        // 0.5, so "2" is drawn bold and outlined, "3" bold and filled, and the
                        // other ten positions as dots.
                        if (nowhour12 == lh) {
                            if (hourFraction < 0.9f) {
                                paint.setFakeBoldText(true);
                            }
                            // The multiplier is 0, so in dot mode the highlighted labels keep size
                            // numeralSize.
                            final float xscale = 1f + 0f * (1f - hourFraction);
                            float f_size = (float) (numeralSize * xscale);
                            paint.setTextSize(f_size);
                            paint.setStyle(Style.STROKE);
                            canvas.drawText(Integer.toString(hour12),
                                (float) (sinTable[lh] * labelR + x - dight * f_size / 4f),
                                (float) (cosTable[lh] * labelR + y + numeralSize / 2), paint);
                        } else if (nexthour12 == lh) {
                            // The next hour turns bold once 40% of the current hour has passed,
                            // while the current hour stays bold until 90%.
                            if (hourFraction >= 0.4f) {
                                paint.setFakeBoldText(true);
                            }
                            final float xscale = 1f + 0f * hourFraction;
                            float f_size = (float) (numeralSize * xscale);
                            paint.setTextSize(f_size);
                            paint.setStyle(Style.FILL_AND_STROKE);
                            canvas.drawText(Integer.toString(hour12),
                                (float) (sinTable[lh] * labelR + x - dight * f_size / 4f),
                                (float) (cosTable[lh] * labelR + y + numeralSize / 2), paint);
                        } else {
                            // Bold and style are reset here because one paint is shared by every
                            // pass of the loop.
                            paint.setStyle(Style.FILL);
                            paint.setFakeBoldText(false);
                            canvas.drawCircle((float) (sinTable[lh] * r + x),
                                (float) (cosTable[lh] * r + y),
                                (float) dotRadius, paint);
                        }
                    }
                } else {
                    for (int lh = 0; lh < 12; lh++) {
                        canvas.drawCircle((float) (sinTable[lh] * r + x),
                            (float) (cosTable[lh] * r + y),
                            (float) dotRadius, paint);
                    }
                }
            } else {
                paint.setStyle(Style.FILL_AND_STROKE);
                paint.setTextSize((float) numeralSize);
                // Numerals sit half a text size inside 0.95 of the ring radius, so they stay
                // within the circle.
                double r = 0.95 * hourRadius - numeralSize / 2;
                if (numeralSize < 4) {
                    numeralSize = 4;
                }
                if (effectHour) {
                    final int nowhour12 = time.hour % 12;
                    final int nexthour12 = (nowhour12 + 1) % 12;
                    final float hourFraction = minutes / 60f;
                    for (int lh = 0; lh < 12; lh++) {
                        final int hour12 = lh == 0 ? 12 : lh;
                        final int dight = hour12 > 9 ? 2 : 1;
                        if (nowhour12 == lh) {
                            paint.setStyle(Style.STROKE);
                            // 現在時刻の時間
                            paint.setFakeBoldText(true);
                            // The current hour starts at 1.5 times numeralSize and shrinks to 1 as
                            // the hour passes, while the next hour grows from 1 to 1.5; at 14:30
                            // both "2" and "3" are drawn 1.25 times larger.
                            float xscale = 1f + 0.5f * (1f - hourFraction);
                            float f_size = (float) (numeralSize * xscale);
                            paint.setTextSize(f_size);
                            canvas.drawText(Integer.toString(hour12),
                                (float) (sinTable[lh] * r + x - dight * f_size / 4f),
                                (float) (cosTable[lh] * r + y + numeralSize / 2f), paint);
                        } else if (nexthour12 == lh) {
                            paint.setStyle(Style.FILL_AND_STROKE);
                            if (hourFraction >= 0.4f) {
                                paint.setFakeBoldText(true);
                            }
                            float xscale = 1f + 0.5f * hourFraction;
                            float f_size = (float) (numeralSize * xscale);
                            paint.setTextSize(f_size);
                            canvas.drawText(Integer.toString(hour12),
                                (float) (sinTable[lh] * r + x - dight * f_size / 4f),
                                (float) (cosTable[lh] * r + y + numeralSize / 2f), paint);
                        } else {
                            paint.setStyle(Style.FILL_AND_STROKE);
                            paint.setFakeBoldText(false);
                            paint.setTextSize((float) numeralSize);
                            canvas.drawText(Integer.toString(hour12),
                                (float) (sinTable[lh] * r + x - dight * numeralSize / 4.),
                                (float) (cosTable[lh] * r + y + numeralSize / 2f), paint);
                        }
                    }
                } else {
                    paint.setTextSize((float) numeralSize);
                    for (int lh = 0; lh < 12; lh++) {
                        final int hour12 = lh == 0 ? 12 : lh;
                        final int dight = hour12 > 9 ? 2 : 1;
                        canvas.drawText(Integer.toString(hour12),
                            (float) (sinTable[lh] * r + x - dight * numeralSize / 4.),
                            (float) (cosTable[lh] * r + y + numeralSize / 2f), paint);
                    }
                }
            }
        } else {
            // Dial opacity is the alpha of dialColor times 1.2 plus 0x50, capped at 0xff; the
            // default alpha of 80 gives 176.
            int lightColor = (int) ((dialColor >>> 24) * 1.2f + 0x50);
            dial.setAlpha(lightColor > 0xff ? 0xff : lightColor);
            dial.draw(canvas);
        }

        // Hands are drawn pointing up from the centre and rotated clockwise about it; hours of
        // 14.5 give 435 degrees, the same as 75, which lies between the 2 and the 3.
        final float hoursRotation = (hours / 12f) * 360f;
        canvas.save();
        canvas.rotate(hoursRotation, x, y);
        final int length = w < h ? w : h;
        paint.setColor(color);
        paint.setStrokeWidth(baseWidth * density);
        // The hour hand reaches 0.2 of the short side above the centre, with a tail of slen below
        // it.
        canvas.drawLine(x, y - 0.4f * length / 2, x, y + slen, paint);
        canvas.restore();

        // Minutes of 30 give 180 degrees; the minute hand reaches 0.35 of the short side and is
        // 0.9 times as thick as the hour hand.
        final float minutesRotation = (minutes / 60f) * 360f;
        canvas.save();
        canvas.rotate(minutesRotation, x, y);
        paint.setColor(color);
        paint.setStrokeWidth(baseWidth * density * 0.9f);
        canvas.drawLine(x, y - 0.7f * length / 2, x, y + slen, paint);
        canvas.restore();

        // Pairs with the save made for a scaled drawable dial, after each hand's own save has been
        // restored.
        if (scaled) {
            canvas.restore();
        }
    }

    /**
     * Derives the fractional hour from hour and minute, flags the bounds for a redraw and updates
     * the accessibility description with the formatted time.
     */
    private void refreshTime() {
        int hour = time.hour;
        int minute = time.minute;
        @SuppressWarnings("unused")
        int second = time.second;
        
        this.minutes = minute;
        this.hours = hour + minutes / 60f;
        dirty = true;

        // Formats the time only, with AM/PM capitalised where the locale uses it.
        final int flags = DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_CAP_AMPM;
        setContentDescription(DateUtils.formatDateTime(context, time.toMillis(false), flags));
    }

    /** Use cosTable and sinTable to avoid computational expensive Math.cos Math.sin */
    static final float sinTable[] = {
        0.000000000f,
        0.500000000f,
        0.866025404f,
        1.000000000f,
        0.866025404f,
        0.500000000f,
        0.000000000f,
        -0.500000000f,
        -0.866025404f,
        -1.000000000f,
        -0.866025404f,
        -0.500000000f,
    };

    /**
     * Index i is hour position i: x uses sin and y uses cos. Index 0 has cos -1, so 12 sits at the
     * top because screen y grows downward, and index 3 puts 3 on the right.
     */
    static final float cosTable[] = {
        -1.000000000f,
        -0.866025403f,
        -0.500000000f,
        0.000000000f,
        0.500000000f,
        0.866025403f,
        1.000000000f,
        0.866025403f,
        0.500000000f,
        0.000000000f,
        -0.500000000f,
        -0.866025403f,
    };

    public void setDialDraw(final boolean dialDraw) {
        this.dialDraw = dialDraw;
        if (dialDraw && clockDrawer == null) {
            clockDrawer = new ClockDrawer();
        } else if (!dialDraw && clockDrawer != null) {
            clockDrawer = null;
        }
    }

    public void setShowDial(final boolean showDial) {
        this.showDial = showDial;
    }

    public void setEffectHour(final boolean effect) {
        effectHour = effect;
    }

    /**
     * 文字盤表示形式設定
     * @param displayMode 0: 点表示, その他: アラビア数字表示
     */
    public void setDialType(final int displayMode) {
        dialType = displayMode;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void setRotate(final float degree) {
        // Where ApiHelper's HONEYCOMB check passes, the view's own rotation property is used;
        // otherwise the angle is kept and applied in draw.
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
            setRotation(degree);
        } else {
            rotationAngle = degree;
        }
    }

    private OnLayoutListener onLayoutListener;
    @Override
    public void setOnLayoutListener(final OnLayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
    }

    @Override
    public PointF getCenter() {
        // Centre in parent coordinates, found from left, top and half the size, with translation
        // taken as 0.
        return new PointF(super.getLeft() + 0 /*mTranslationX*/
            + (super.getWidth() / 2.0f),
            super.getTop() + 0 /*mTranslationY*/
                + (super.getHeight() / 2.0f));
    }

    @Override
    public Point getSize() {
        return new Point(getWidth(), getHeight());
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
        final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (onLayoutListener != null) {
            onLayoutListener.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // Rotates the canvas about the view centre around the whole draw and restores it
        // afterwards; an angle of 0 draws unrotated.
        if (rotationAngle != 0) {
            canvas.save();
            final float cx = (getWidth() / 2.0f);
            final float cy = (getHeight() / 2.0f);
            canvas.rotate(rotationAngle, cx, cy);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

}
