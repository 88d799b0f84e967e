/*
 * Fades a view's background colour, or an ImageView's image, to a new one. It wraps the old and
 * new drawables in a two-layer TransitionDrawable with cross-fade on and starts it for duration
 * milliseconds. Any exception in either method is logged and swallowed.
 */
package com.selrato.common.widget.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.selrato.common.util.LogUtil;

/**
 * For Crossfading
 */
public class DrawableCrossfader {

	int toColor ;
	int fromColor;
		/**
		 * Milliseconds passed to startTransition on every fade.
		 */
		int duration = 600;
		TransitionDrawable transition;
		View view;

		public DrawableCrossfader(View view) {
			this.view = view;
		}

		public void changeBackgroundColor(int fromColor, int toColor) {
			this.toColor = toColor;
			this.fromColor = fromColor;

			try {
				if (view == null) {
					LogUtil.w("DrawableCrossfader", "object is null");
				}
				Drawable d= view.getBackground();
				if (d == null) {
					// fromColor is used only here, when the view has no background yet.
					d = new ColorDrawable(fromColor);

				}

				ColorDrawable toDrawable = new ColorDrawable(this.toColor);
				toDrawable.setBounds(d.getBounds());

				Drawable[] arrayDrawable = new Drawable[] {
						d, toDrawable };

				transition = new TransitionDrawable(arrayDrawable);
				transition.setCrossFadeEnabled(true);
				view.setBackgroundDrawable(transition);
				transition.startTransition(duration);
			} catch (Exception e) {
				LogUtil.e("DrawableCrossfader", e.getMessage());
			}
		}

		public void changeImage(int imageId) {
			try {
			// A view that is not an ImageView fails this cast; the exception is caught and logged.
			ImageView view =  (ImageView) this.view;
				Drawable d = view.getDrawable();
				if (d == null) {
					LogUtil.e("DrawableCrossfader", "original is null");
					// Without an image yet, the fade starts from a transparent layer.
					d = new ColorDrawable();
				}
				Drawable drawables[] = new Drawable[2];

				// A view still holding a TransitionDrawable from an earlier call restarts from
				// that transition's second layer, the previous target image, so transitions do not
				// nest.
				if (d instanceof TransitionDrawable) {
					TransitionDrawable transitionDrawable = (TransitionDrawable)d;
					drawables[0] = transitionDrawable.getDrawable(1);
				} else {
					drawables[0] = d;
				}
				drawables[1] = view.getResources().getDrawable(imageId);
				transition =  new TransitionDrawable(drawables);
				transition.setCrossFadeEnabled(true);
				view.setImageDrawable(transition);
				transition.startTransition(duration);
			} catch (Exception e) {
				LogUtil.e("DrawableCrossfader", e.getMessage());
		}
	}
	}
