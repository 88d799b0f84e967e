/*
 * Groups PageTransformer implementations in a holder that cannot be instantiated.
 */
package com.selrato.common.anim;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformers for ViewPager.setPageTransformer.
 */
public final class ViewPagerTransformer {
	private ViewPagerTransformer() {
	}

	/**
	 * Pages leaving the centre shrink to 85% and fade to half opacity.
	 */
	public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		@Override
		public void transformPage(final View page, final float position) {
			// A position beyond ±1 is more than a page away from the centre, so the page is
			// hidden.
			if ((position < -1) || (position > 1)) {
				// off screen
				page.setAlpha(0f);
				return;
			}
			// For example, position 0.1 gives scale 0.9, and any position past 0.15 stays at 0.85.
			final float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
			final float vertMargin = page.getHeight() * (1 - scale) / 2;
			final float horzMargin = page.getWidth() * (1 - scale) / 2;
			// Pulls the shrunk page towards the centre so that the gap between pages stays small.
			page.setTranslationX(position < 0 ? horzMargin - vertMargin / 2 : -horzMargin + vertMargin / 2);
			page.setScaleX(scale);
			page.setScaleY(scale);
			// Maps scale 0.85..1 onto alpha 0.5..1; scale 0.9 gives 0.5 + (0.05 / 0.15) * 0.5 ≈
			// 0.67.
			page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}
}
