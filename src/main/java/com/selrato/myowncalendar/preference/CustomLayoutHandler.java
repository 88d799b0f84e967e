/*
 * Keeps one on-screen rectangle (PositionRect) for each tagged part of a custom clock widget, lets
 * the user drag, pinch and rotate those parts in an editor, and saves the rectangles to
 * preferences. restoreLayoutPreference loads the saved rectangle map and registers this handler as
 * PositionRect's shared handler, then initPartsPositions binds each part view to its rectangle.
 * buildCustomClock finds the part views by tag, fills in their text from the calendar and sizes
 * them from their rectangles. When a part is touched, partTouchListener records its tag in
 * currentPart, and layoutTouchListener turns the gesture into moves, scaling and rotation of that
 * part's rectangle. Those listeners share currentPart, positionRects and partsViews, but unlike
 * the public methods they are not synchronized.
 */
package com.selrato.myowncalendar.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrato.common.ApiHelper;
import com.selrato.common.Utils;
import com.selrato.common.gestures.TouchManager;
import com.selrato.common.math.Vector2D;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.widget.AnalogClock;
import com.selrato.common.widget.CustomTextView;
import com.selrato.common.widget.RotateLayoutableWidget;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.date.CustomCalendar;
import com.selrato.myowncalendar.widget.WidgetViewControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/********************************************************************
 * Customizable Layout Handler
 * 	this class can handle settings of custom layout
 ********************************************************************/
public class CustomLayoutHandler {
	private static String logTag = "CustomLayoutHandler";

	private Context context;

	private final CustomPreferenceControl preferenceControl;

	/**
	 * When true, buildCustomClock leaves PositionRect's shared handler as it is.
	 */
	private boolean inEditor;

	Paint textPaint; //Paint for TextView;

	// position rectangle map
	private Map<String, PositionRect> positionRects = new HashMap<String, PositionRect>();

	// path of selected parts
	private ArrayList<String> selectedParts = new ArrayList<String>();
	/**
	 * Gets a tag added on each part's ACTION_DOWN and is cleared when the gesture's ACTION_UP
	 * reaches layoutTouchListener.
	 */
	private ArrayList<String> touchedParts = new ArrayList<String>();

	private int preferenceId;

	/**
	 * The preference control uses the same preferenceId, so visibility and positions are read from
	 * and written to one preference set.
	 */
	public CustomLayoutHandler(Context context, int preferenceId) {
		this.context = context;
		this.preferenceId = preferenceId;
		inEditor = false;
		this.preferenceControl = new CustomPreferenceControl(context, this.preferenceId);
	}

	/**
	 * A null paint is stored anyway and then trips the debug assertion.
	 */
	public synchronized void setTextPaint(Paint textPaint){
		this.textPaint = textPaint;
		MyDebugUtils.assertTrue(this.textPaint != null);
	}

	public CustomPreferenceControl getCustomPreference(){
		return preferenceControl;
	}

	/**
	 * Called with a part's tag and its rectangle after the rectangle moves, scales or rotates, or
	 * after the part's visibility changes.
	 */
	public interface OnInvalidateListener {
		public void onInvalidate(String name, PositionRect rect);
	}

	OnInvalidateListener invalidateListener;

	public synchronized void setOnInvalidateListener(OnInvalidateListener listener) {
		this.invalidateListener = listener;
	}

	/**
	 * Records the canvas size and builds a default rectangle covering the middle half of the
	 * widget, e.g. 400x200 gives (100,50,300,150). For each registered part view it attaches
	 * partTouchListener, reuses a restored rectangle or creates one from the default, and applies
	 * the saved visibility.
	 */
	protected void initPartsPositions(Point widgetSize) {
		setCanvasSize(widgetSize.x, widgetSize.y);

		// check for minimum size
		int left = widgetSize.x/4, top = widgetSize.y/4;
		int right = widgetSize.x * 3/4, bottom = widgetSize.y * 3/4;
		Rect baseRect;
		// A widget under 20 px wide or high gets a fixed 12x12 rectangle at the origin instead of
		// the quarter-based one.
		if(widgetSize.x < 20 || widgetSize.y < 20){
			baseRect = new Rect(0, 0, 12, 12);
			LogUtil.d(logTag, "setFromMinimum:" + baseRect.toShortString());
		}
		else {
			baseRect = new Rect(left, top, right, bottom);
			LogUtil.d(logTag, "setFromWidgetSize:" + baseRect.toShortString());
		}

		LogUtil.i(logTag, "initPartsPositions: size:" + widgetSize.toString() + ", base:" + baseRect.toShortString());

		for (Map.Entry<String, RotateLayoutableWidget> entry: partsViews.entrySet()) {
			PositionRect posRect = (positionRects == null ? null : positionRects.get(entry.getKey()));

			RotateLayoutableWidget view = entry.getValue();

			if(view != null){
				// set On Touch Event
				((View) view).setOnTouchListener(partTouchListener);

				// A rectangle restored from preferences has no view yet, so the live view is
				// attached here. Parts without a saved rectangle start at baseRect.
				if (posRect != null) {
					posRect.setView(view);
				} else {
					positionRects.put(entry.getKey(), new PositionRect(this, view, baseRect));
				}
				// isVisible defaults to false, so a part never switched on is GONE rather than
				// invisible and takes no layout space.
				if (preferenceControl.isVisible(entry.getKey())) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * setPartsDisplay uses these to place a part that has just been shown.
	 */
	int canvasWidth = 0, canvasHeight = 0;

	public synchronized void setCanvasSize(int width, int height){
		canvasWidth = width;
		canvasHeight = height;
		LogUtil.i(logTag, "setCanvasSize:" + width + ", " + height);
	}

	public synchronized boolean isInEditor() {
		return inEditor;
	}

	public synchronized void setInEditor(boolean inEditor) {
		this.inEditor = inEditor;
	}

	String currentPart;

	TouchManager touchManager = new TouchManager(2);



	/**
	 * Moves, scales and rotates the part chosen by partTouchListener. On ACTION_DOWN that part
	 * gets the bordered frame and the other selected parts lose their background. Every event of
	 * the gesture is then passed to touchManager. A press count of one translates the rectangle,
	 * and a press count of two scales and rotates it.
	 */
	View.OnTouchListener layoutTouchListener = new View.OnTouchListener() {
		@SuppressLint("NewApi")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				LogUtil.i(logTag, "Layout editor onTouch DOWN:" + event.getX() + ", " + event.getY());
				if(currentPart != null){
					LogUtil.d(logTag, "found Target:" + currentPart);

					// Removing the tag before adding it back keeps it in selectedParts only once
					// and always last, and excludes it from the border-clearing loop.
					selectedParts.remove(currentPart);

					View touchView = (View) partsViews.get(currentPart);

					// Add border
					if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
						touchView.setBackground(context.getResources().getDrawable(R.drawable.bordered_frame));
					} else {
						touchView.setBackgroundColor(Color.TRANSPARENT);
						touchView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bordered_frame));
					}

					// Remove border
					for (String part : selectedParts) {
						View view = (View) partsViews.get(part);
						if (view != null && !part.equals(currentPart)) {
							if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
								view.setBackground(null);
							}
							else {
								view.setBackgroundDrawable(null);
							}
							view.setBackgroundColor(Color.TRANSPARENT);
						}
					}

					selectedParts.add(currentPart);
				}
			}
			// With no part recorded, the event is not consumed.
			if(currentPart == null){
				return false;
			}
			else{
				// Looks up the part among the descendants of the touched view by tag. bringToFront
				// draws it above its siblings.
				View view = v.findViewWithTag(currentPart);

				if (view != null) {
					view.bringToFront();
					view.requestLayout();
				}
				// Any Throwable from gesture handling is logged, and the event is still reported
				// as handled.
				try {
					touchManager.update(event);

					LogUtil.d(logTag, "onTouch:" + event.getAction() + ",cnt:" + touchManager.getPressCount());

					LogUtil.d(logTag, "PositionRect cnt:" + positionRects.size());

					final PositionRect posRect = positionRects.get(currentPart);
					// With no rectangle for the part, the event is left unconsumed and currentPart
					// stays set.
					if(posRect == null){
						LogUtil.e(logTag, "PositionRect is null:" + currentPart + ",size:" + positionRects.size());
						return false;
					}

					// One pointer: the rectangle shifts by pointer 0's movement since the previous
					// event.
					if (touchManager.getPressCount() == 1) {
						Vector2D deltaVector = touchManager.moveDelta(0);

						// actual translate
						posRect.addPosition(deltaVector);

						String.format("single: move delta: %f,%f", deltaVector.getX(), deltaVector.getY());

						if (invalidateListener != null) {
							invalidateListener.onInvalidate(currentPart, posRect);
						}
					} else {
						LogUtil.d(logTag, "press count:" + touchManager.getPressCount());
						// Two pointers: the scale factor is the ratio of the current pointer
						// distance to the previous one, e.g. 100 → 120 gives 1.2. A previous
						// distance of 0 skips scaling to avoid dividing by zero.
						if (touchManager.getPressCount() == 2) {
							Vector2D vector = touchManager.getVector(0, 1);
							Vector2D prevVector = touchManager.getPreviousVector(0, 1);

							float scale = vector.getLength();
							float previous = prevVector.getLength();
							if(previous != 0){
								float scaleDifference = scale / previous;
								LogUtil.d(logTag, "scale changed: delta=" + scaleDifference);
								posRect.multiplyScale(scaleDifference);
							}

							// The rotation added is the signed angle between the previous and
							// current pointer vectors, with its sign flipped.
							float angle = -Vector2D.getSignedAngleBetween(vector, prevVector);

							// do rotate
							posRect.addAngle(angle);

							if (invalidateListener != null) {
								// call invalidate
								invalidateListener.onInvalidate(currentPart, posRect);
							}
						}
					}
					// The rectangle is rebound to the view found by tag after it has been updated.
					posRect.setView((RotateLayoutableWidget) view);

					v.invalidate();

				} catch (Throwable t) {
					LogUtil.e(logTag, "onTouch:" , t);
				}

				// The final ACTION_UP ends the gesture, so the next gesture needs a fresh touch on
				// a part before anything moves.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					currentPart = null;
					touchedParts.clear();
				}
				return true;
			}
		}
	};

	/**
	 * Only records which part was pressed. It returns false so the part never consumes the touch.
	 */
	View.OnTouchListener partTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				LogUtil.i(logTag, "parts onTouch DOWN:" + event.getX() + ", " + event.getY());
				currentPart = (String) view.getTag();
				if(currentPart != null){
					LogUtil.d(logTag, "parts Tag:" + currentPart);
					touchedParts.add(currentPart);
				}
			}

			return false;
		}
	};

	/**
	 * Both maps are keyed by part tag and filled by buildCustomClock. partsTexts keeps the last
	 * text written to each part, or the existing text for the divider.
	 */
	Map<String, RotateLayoutableWidget> partsViews = new HashMap<String, RotateLayoutableWidget>();
	Map<String, String> partsTexts = new HashMap<String, String>();

	/**
	 * Returns the analog clock view when the control is analog, or null for digital, for missing
	 * inputs, or when no view is found. Digital hour, minute and divider views, the suffix and the
	 * date parts are registered in partsViews. Each registered view takes its text from the
	 * calendar and its width and height (truncated to int) from its stored rectangle. On an
	 * exception it logs and returns whatever clock was found so far.
	 */
	public synchronized AnalogClock buildCustomClock(WidgetViewControl viewControl, CustomCalendar calendar, boolean isSmallLayout, boolean onUpdate, boolean isFromMasterWidget){
		if ((viewControl == null) || (calendar == null)){
			return null;
		}

		AnalogClock customClock = null;
		try {
			CustomLayoutHandler previousHandler = null;
			// On a first build from the master widget outside the editor, this handler temporarily
			// becomes PositionRect's shared handler while the parts are sized.
			if(!onUpdate && !inEditor && isFromMasterWidget){
				previousHandler = PositionRect.getCustomHandler();
				PositionRect.setCustomHandler(this);
			}

			FrameLayout customView = viewControl.getView();
			if(customView == null){
				return null;
			}

			//add all pattern of time parts
			if(viewControl.isAnalog()){
				customClock = (AnalogClock)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_time_analog));
				if (customClock == null){
					LogUtil.e(logTag, "analog clock isn't found");
				}
				else{
					partsViews.put(CustomPreferenceControl.custom_key_show_time_analog, customClock);
				}
			}
			else{
				CustomTextView textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_time_hour));
				if (textView != null) {
					partsViews.put(CustomPreferenceControl.custom_key_show_time_hour, textView);

					String timeText = calendar.getHourString();
					textView.setText(timeText, TextView.BufferType.NORMAL);
					
					partsTexts.put(CustomPreferenceControl.custom_key_show_time_hour, timeText);

					PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_time_hour);
					if (rect != null){
						RectF pixelRect = rect.getRect();
						if (pixelRect != null){
							textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
						}
					}
				}
				
				textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_time_minute));
				if (textView != null) {
					partsViews.put(CustomPreferenceControl.custom_key_show_time_minute, textView);
					
					String timeText = calendar.getMinutesString();
					textView.setText(timeText, TextView.BufferType.NORMAL);
					
					partsTexts.put(CustomPreferenceControl.custom_key_show_time_minute, timeText);

					PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_time_minute);
					if (rect != null){
						RectF pixelRect = rect.getRect();
						if (pixelRect != null){
							textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
						}
					}
				}

				textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_time_div_char));
				if (textView != null) {
					partsViews.put(CustomPreferenceControl.custom_key_show_time_div_char, textView);

					// the divider text itself is left unchanged
					String timeText = textView.getText().toString();
					
					partsTexts.put(CustomPreferenceControl.custom_key_show_time_div_char, timeText);

					PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_time_div_char);
					if (rect != null){
						RectF pixelRect = rect.getRect();
						if (pixelRect != null){
							textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
						}
					}
				}
			}

			//add parts of time and date
			CustomTextView textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_time_suffix));
			if (textView != null) {
				partsViews.put(CustomPreferenceControl.custom_key_show_time_suffix, textView);

				String timeText = calendar.getTimeSuffixString();
				textView.setText(timeText, TextView.BufferType.NORMAL);

				partsTexts.put(CustomPreferenceControl.custom_key_show_time_suffix, timeText);

				PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_time_suffix);
				if (rect != null){
					RectF pixelRect = rect.getRect();
					if (pixelRect != null){
						textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
					}
				}
			}

			textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_date_year));
			if (textView != null) {
				partsViews.put(CustomPreferenceControl.custom_key_show_date_year, textView);

				// Date parts are always registered, but their text and size are only updated for
				// the small layout.
				if (isSmallLayout){
					String dateText = calendar.getDateYearString();
					textView.setText(dateText, TextView.BufferType.NORMAL);

					partsTexts.put(CustomPreferenceControl.custom_key_show_date_year, dateText);

					PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_date_year);
					if (rect != null){
						RectF pixelRect = rect.getRect();
						if (pixelRect != null){
							textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
						}
					}
				}
			}

			textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_date_month));
			if (textView != null) {
				partsViews.put(CustomPreferenceControl.custom_key_show_date_month, textView);

				if (isSmallLayout){
					String dateText = calendar.getDateMonthString();
					textView.setText(dateText, TextView.BufferType.NORMAL);

					partsTexts.put(CustomPreferenceControl.custom_key_show_date_month, dateText);

					PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_date_month);
					if (rect != null){
						RectF pixelRect = rect.getRect();
						if (pixelRect != null){
							textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
						}
					}
				}
			}

			textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_date_day));
			if (textView != null) {
				partsViews.put(CustomPreferenceControl.custom_key_show_date_day, textView);

				if (isSmallLayout){
					String dateText = calendar.getDateDayString();
					textView.setText(dateText, TextView.BufferType.NORMAL);

					partsTexts.put(CustomPreferenceControl.custom_key_show_date_day, dateText);

					PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_date_day);
					if (rect != null){
						RectF pixelRect = rect.getRect();
						if (pixelRect != null){
							textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
						}
					}
				}
			}

			textView = (CustomTextView)(customView.findViewWithTag(CustomPreferenceControl.custom_key_show_date_weekday));
			if (textView != null) {
				partsViews.put(CustomPreferenceControl.custom_key_show_date_weekday, textView);

				if (isSmallLayout){
					String dateText = calendar.getDateWeekdayString();
					textView.setText(dateText, TextView.BufferType.NORMAL);

					partsTexts.put(CustomPreferenceControl.custom_key_show_date_weekday, dateText);

					PositionRect rect = positionRects.get(CustomPreferenceControl.custom_key_show_date_weekday);
					if (rect != null){
						RectF pixelRect = rect.getRect();
						if (pixelRect != null){
							textView.setSize((int)pixelRect.width(), (int)pixelRect.height());
						}
					}
				}
			}

			// The previous handler is put back only here and only if there was one. Returning at
			// the null-view check or leaving through the catch keeps this handler registered.
			if(!onUpdate && !inEditor && isFromMasterWidget && previousHandler != null){
				PositionRect.setCustomHandler(previousHandler);
			}

			return customClock;
		}
		catch(Exception e){
			LogUtil.e(logTag, "buildCustomClock:", e);
		}
		return customClock;
	}

	/**
	 * PositionRect holds one static handler, so this makes every PositionRect refer to this
	 * instance.
	 */
	public synchronized void setActive() {
		PositionRect.setCustomHandler(this);
	}

	public synchronized void restoreLayoutPreference(WidgetViewControl viewControl) {
		restoreLayoutPreference(viewControl, viewControl.getWidgetSize());
	}

	/**
	 * Does nothing unless the control is a custom clock. The map is replaced before
	 * initPartsPositions so that saved rectangles are reused instead of being created from
	 * defaults.
	 */
	public synchronized void restoreLayoutPreference(WidgetViewControl viewControl, Point widgetSize){
		if (viewControl.isCustomClock()) {
			positionRects = preferenceControl.restorePositionMap();
			setActive();
			initPartsPositions(widgetSize);
		}
	}

	public synchronized void setLayoutHandlerToPositionRect(){
		PositionRect.setCustomHandler(this);
	}

	/**
	 * Serialises the whole rectangle map as JSON under the positions key.
	 */
	public synchronized void storePositionToPreference(){
		preferenceControl.storePositionMap(positionRects);
	}


	/**
	 * Returns false only when no view is registered under key. Showing a part always recentres it
	 * in a fresh middle-half rectangle and discards its previous position.
	 */
	public synchronized boolean setPartsDisplay(String key, boolean visible) {

		RotateLayoutableWidget view = partsViews.get(key);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
			if(view instanceof CustomTextView){
				((CustomTextView) view).resetPreTextSize();
				((CustomTextView) view).invalidate();
			}

			if (visible) {
				// With a 400x200 canvas the new rectangle is (100,50,300,150).
				PositionRect posRect = new PositionRect(this, view, new Rect(canvasWidth /4, canvasHeight /4, canvasWidth * 3/4, canvasHeight * 3/4));

				positionRects.put(key, posRect);
			}

			// The listener is notified when a selected part is hidden, which drops it from the
			// selection, or when an unselected part is shown. A selected part being shown and an
			// unselected part being hidden both return true without notifying.
			if(selectedParts.contains(key)){
				if(!visible){
					selectedParts.remove(key);
				}
				else{
					return true;
				}
			}
			else{
				if(visible){
					selectedParts.remove(key);
				}
				else{
					return true;
				}
			}

			LogUtil.d(logTag, "setPartsDisplay: set " + (visible ? "visible" : "invisible"));
			if(invalidateListener != null){
				invalidateListener.onInvalidate(key, positionRects.get(key));
			}

			return true;
		} else {
			LogUtil.e(logTag, "PartsViewMap is not set:" + key);
			LogUtil.e(logTag, "Map:" + Utils.join(", ", partsViews.keySet()));

			return false;
		}
	}

	/**
	 * Unknown keys and sizes that are not positive in both dimensions are ignored.
	 */
	public synchronized void setSize(String key, Point newSize) {
		PositionRect posRect = positionRects.get(key);
		if (posRect != null && newSize.x > 0 && newSize.y > 0) {
			posRect.setSize(newSize);
			posRect.layoutView();
		}
	}

	/**
	 * Registers this handler with PositionRect before laying out every stored rectangle.
	 */
	public synchronized void layoutAll() {
		setActive();
		for (PositionRect rect : positionRects.values()) {
			if (rect != null) {
				rect.layoutView();
			}
		}
	}

	/**
	 * Clears each text part's remembered text size. Exceptions are only logged.
	 */
	public synchronized void resetTextSizes(){
		try{
			if(partsViews != null){
				for(RotateLayoutableWidget view: partsViews.values()){
					if(view != null && view instanceof CustomTextView){
						((CustomTextView)view).resetPreTextSize();
					}
				}
			}
		}
		catch(Exception e){
			LogUtil.e(logTag, "resetTextSizes:", e);
		}
	}
}
