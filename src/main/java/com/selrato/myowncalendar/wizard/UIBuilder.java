/*
 * Drives a five-page setup wizard in a ViewPager. buildView creates the pager, adapter and
 * navigation buttons and hands the adapter one argument bundle holding the widget id, the provider
 * class and a wizard flag. updateNavigationButtons rebuilds the Prev/Next labels and actions from
 * the current index: on the first page Prev cancels, and on the last Next finishes. Each of these
 * notifies the optional OkCancelListener, then calls InitialWizardActivity's finish methods or
 * finish(). A bounded history of selected pages lets goBack retrace them. The class also keeps a
 * WidgetViewControl for the clock preview, taken from the provider or created here as a temporary
 * it must delete, and limits the preview to a quarter of the content height.
 */
package com.selrato.myowncalendar.wizard;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrato.common.ApiHelper;
import com.selrato.common.anim.ViewPagerTransformer;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.LogUtil;
import com.selrato.common.widget.FragmentAdapter;
import com.selrato.myowncalendar.MyOwnCalendarProvider;
import com.selrato.myowncalendar.R;
import com.selrato.myowncalendar.SettingActivityBase;
import com.selrato.myowncalendar.widget.WidgetViewControl;

public class UIBuilder {
    /**
     * True only while widgetViewControl was created here by getInstance rather than taken from the
     * provider. While it is true, this class deletes that instance when it is replaced or in
     * destroy.
     */
    protected boolean mShouldRecycle = false;
    final SettingActivityBase activity;
    protected ImageView mClockImageView;
    private WidgetViewControl widgetViewControl;

    OkCancelListener okCancelListener;

    /**
     * Page indexes in visiting order, newest last. Repeats of the last entry are skipped, and the
     * size is capped at 1000 by dropping the oldest entry.
     */
    MyArrayList<Integer> pageHistory = new MyArrayList<Integer>();

    Bundle widgetArgs;
    private int widgetId;
    /**
     * Page order of the wizard; the counter text and the first/last-page checks depend on this
     * list.
     */
    static MyArrayList fragmentClasses = new MyArrayList(new Class[]{
            SelectClockTypeFragment.class, SelectDateLocaleFragment.class, SelectFontFragment.class,
            ColorAndBackgroundSettingFragment.class, LastIntroductionFragment.class}
    );

    ViewPager viewPager;
    FragmentAdapter adapter;

    Button prevButton, nextButton;
    TextView pageCountText;
    InitialWizardFragmentBase currentFragment;

    public UIBuilder(final SettingActivityBase activity, final int widgetId) {
        this.activity = activity;
        this.widgetId = widgetId;
    }

    /**
     * Needs the activity's content view to contain the pager, preview image, counter text and both
     * buttons, since each is looked up by id here.
     */
    final void buildView(final int appWidgetId, final String providerClass) {
        new StringBuilder("buildView: widgetId:").append(appWidgetId).append(", className:").append(providerClass);
        widgetArgs = new Bundle();
        widgetArgs.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetArgs.putString("appWidgetProvider", providerClass);
        // flag for wizard
        widgetArgs.putBoolean("for_wizard", true);

        mClockImageView = (ImageView) activity.findViewById(R.id.imageViewClock);

        viewPager = (ViewPager) activity.findViewById(R.id.view_pager);

        // setPageTransformer is applied only on Honeycomb (API 11) or later.
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
            viewPager.setPageTransformer(true, new ViewPagerTransformer.ZoomOutPageTransformer());
        }
        adapter = new FragmentAdapter(activity.getSupportFragmentManager());
        adapter.initFragments(fragmentClasses, widgetArgs);


        viewPager.setAdapter(adapter);

        pageCountText = (TextView) activity.findViewById(R.id.bottomText);
        if (adapter != null) {
            // With the five page classes, the counter starts at "1/5".
            pageCountText.setText("1/" + adapter.getCount());
        }

        prevButton = ((Button) activity.findViewById(R.id.dialog_button_prev));
        nextButton = ((Button) activity.findViewById(R.id.dialog_button_next));

        // Run once here for page 0, so Prev starts as Cancel. After this it runs again only when
        // the pager settles.
        this.updateNavigationButtons();


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // position is the leftmost visible page, so dragging from the third page back
                // toward the second already shows "2/5".
                pageCountText.setText((position + 1) + "/" + adapter.getCount());
            }

            @Override
            public void onPageSelected(final int index) {
                currentFragment = (InitialWizardFragmentBase) adapter.getItem(index);
                if (currentFragment != null) {
                    activity.setFragment(currentFragment);
                }
                // Starting from [0], selecting pages 1, 2, then 1 gives [0, 1, 2, 1].
                if (pageHistory.size() == 0 || !pageHistory.get(pageHistory.size() - 1).equals(index)) {
                    pageHistory.add(index);
                }
                // Removing one entry is enough, because each selection adds at most one.
                if (pageHistory.size() > 1000) {
                    pageHistory.remove(0);
                }

            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // Buttons are rebuilt when the pager starts settling after a button move or a
                // fling, so the labels follow the page it is moving to.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    updateNavigationButtons();
                }
            }
        });

        // History starts as [0] for the page shown first, which does not fire onPageSelected.
        pageHistory.add(0);

    }

    public InitialWizardFragmentBase getCurrentFragment() {
        if (currentFragment == null) {
            // Before any page selection, the current fragment is looked up from the adapter at the
            // pager's current item.
            currentFragment = (InitialWizardFragmentBase) adapter.getItem(viewPager.getCurrentItem());
        }
        return currentFragment;
    }


    final void updateNavigationButtons() {

        int idx = viewPager.getCurrentItem();

        // This is the last page when the count equals idx + 1, for example idx 4 of 5.
        if (viewPager.getAdapter().getCount() == idx + 1) {
            nextButton.setText(R.string.finish);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (okCancelListener != null) {
                        // The listener receives the last page's arguments before the activity
                        // finishes.
                        okCancelListener.onDialogPositiveClick(getCurrentArguments());
                    }
                    if (activity instanceof InitialWizardActivity) {
                        ((InitialWizardActivity) activity).finishInit();
                    } else {
                        activity.finish();
                    }
                }
            });
        }
        else {
            nextButton.setText(R.string.next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (activity != null && viewPager != null) {
                        int idx = viewPager.getCurrentItem() + 1;
                        // setCurrentItem changes the current item at once, so the listener gets
                        // the arguments of the page just moved to.
                        viewPager.setCurrentItem(idx, true);
                        if (okCancelListener != null) {
                            okCancelListener.onDialogNextClick(getCurrentArguments());
                        }
                    }
                }
            });
        }

        if (idx == 0) {
            prevButton.setText(android.R.string.cancel);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (okCancelListener != null) {
                        // The listener is notified before the activity is closed.
                        okCancelListener.onDialogNegativeClick(getCurrentArguments());
                    }
                    if (activity instanceof InitialWizardActivity) {
                        ((InitialWizardActivity) activity).finishCanceled();
                    } else {
                        activity.finish();
                    }
                }
            });
        }
        else {
            prevButton.setText(R.string.previous);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (activity != null && viewPager != null) {
                        int idx = viewPager.getCurrentItem() - 1;
                        viewPager.setCurrentItem(idx, true);
                        if (okCancelListener != null) {
                            okCancelListener.onDialogPreviousClick(getCurrentArguments());
                        }
                    }
                }
            });
        }

    }

    public boolean canGoBack() {
        // True when at least one earlier page is recorded behind the current one.
        return pageHistory.size() > 1;
    }

    /**
     * Pops the current page and moves to the entry before it, then returns true. For example, [0,
     * 1, 2] becomes [0, 1] and the pager moves to 1; onPageSelected then sees 1 already last and
     * adds nothing. An exception is logged and false is returned. With one entry or none, the
     * history is cleared and false is returned.
     */
    public boolean goBack() {
        if (pageHistory.size() > 1) {
            if (activity != null && viewPager != null) {
                try {
                    pageHistory.remove(pageHistory.size() - 1);
                    int idx = pageHistory.get(pageHistory.size() - 1);

                    viewPager.setCurrentItem(idx, true);
                    if (okCancelListener != null) {
                        okCancelListener.onDialogPreviousClick(getCurrentArguments());
                    }
                    return true;
                }
                catch (Exception e) {
                    LogUtil.e("UIBuilder", "", e);
                }
            }
        }
        else {
            pageHistory.clear();
        }
        return false;
    }

    final Bundle getCurrentArguments() {
        return adapter.getArgument(viewPager.getCurrentItem());
    }


    /**
     * The page is removed from the adapter, and its view, if loaded, from the pager.
     */
    public void removeItem(final int index) {
        // The view is read before removal, because after removeItem the index may refer to a
        // different page.
        final View page = adapter.getItem(index).getView();
        adapter.removeItem(index);
        viewPager.removeView(page);

    }


    protected void updateSettingAndView() {
        // Uses the preview image found in buildView.
        updateSettingAndView(mClockImageView);
    }

    protected void updateSettingAndView(final ImageView clockImageView) {

        // Does nothing until initWidgetViewImage has attached a WidgetViewControl.
        if (widgetViewControl != null) {
            widgetViewControl.updateSetting();

            widgetViewControl.updateClock();
            clockImageView.setImageBitmap(widgetViewControl.getClockBitmap());
            clockImageView.invalidate();

        }

    }

    /**
     * Deletes the instance only if this class created it; a provider instance is left alone. The
     * field is cleared either way.
     */
    public void destroy() {
        if (widgetViewControl != null) {
            if (mShouldRecycle) {
                widgetViewControl.delete(false);
                mShouldRecycle = false;
            }
        }
        widgetViewControl = null;
    }


    /**
     * Prefers the provider's instance for this widget id, and deletes a temporary instance it
     * replaces. If the provider has none, keeps the current one or creates a temporary marked for
     * deletion. Then it puts a bitmap into the preview.
     */
    public void initWidgetViewImage() {
        WidgetViewControl wvc = MyOwnCalendarProvider.getWidgetViewControl(widgetId);
        if (wvc != null) {
            if (wvc != widgetViewControl) {
                if (widgetViewControl != null) {
                    if (mShouldRecycle) {
                        widgetViewControl.delete(false);
                        mShouldRecycle = false;
                    }
                }
                widgetViewControl = wvc;
            }
        }
        else {
            LogUtil.w("UIBuilder", "onResume:failed to get WidgetView from provider. id:" + widgetId);

            if (widgetViewControl == null) {
                LogUtil.w("UIBuilder", "create WidgetViewControl temporally");
                widgetViewControl = WidgetViewControl.getInstance(activity.getApplicationContext(), widgetId);
                mShouldRecycle = true;
            }
        }

        if (widgetViewControl != null && mClockImageView != null) {
            Bitmap bm = widgetViewControl.getClockBitmap();
            // With no bitmap yet, the settings and clock are rendered once to produce one.
            if (bm == null) {
                widgetViewControl.updateSetting();
                widgetViewControl.updateClock();
                bm = widgetViewControl.getClockBitmap();
            }

            if (bm != null && !bm.isRecycled()) {
                mClockImageView.setImageBitmap(bm);
            }
            else {
                LogUtil.e("UIBuilder", "failed to get bitmap:" + widgetId);
                // A missing or recycled bitmap is replaced by a placeholder drawable.
                mClockImageView.setImageResource(R.drawable.transparentbackrepeat);
            }
            mClockImageView.invalidate();
        }
        else {
            LogUtil.w("UIBuilder", "failed to get WidgetView:" + widgetId);
        }
    }

    public void fitImageSize() {

        // Shrink the clock image if it is taller than a quarter of the content view.
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {

            initWidgetViewImage();

            // For example, a 1600 px content view gives a limit of 400 px.
            int maxHeight = rootView.getHeight() / 4;

            int imageHeight = mClockImageView.getHeight();
            // Before layout the view height is 0, so the bitmap's height is used instead.
            if (imageHeight <= 0) {
                LogUtil.w("UIBuilder", "mClockImageView size is not defined");

                Bitmap bm = this.widgetViewControl.getClockBitmap();
                if (bm == null) {
                    imageHeight = 0;
                }
                else {
                    imageHeight = bm.getHeight();
                }
                if (imageHeight == 0) {
                    LogUtil.w("UIBuilder", "WidgetViewControl bitmap is not defined");
                }
            }

            new StringBuilder("1/3 of total height:").append(maxHeight).append(", clock image height:").append(imageHeight);
            // The image is only ever shrunk. A 500 px bitmap against a 400 px limit gets height
            // 400, and FIT_CENTER keeps its aspect ratio. The cast assumes the image sits in a
            // RelativeLayout.
            if (maxHeight < imageHeight) {
                mClockImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mClockImageView.getLayoutParams();

                if (params != null) {
                    params.height = maxHeight;
                    mClockImageView.setLayoutParams(params);

                    new StringBuilder("change param:").append(params);
                }
            }
        }

    }

    public WidgetViewControl getWidgetViewControl() {
        return widgetViewControl;
    }


    /**
     * Each callback receives the argument bundle of the page that is current when it is called.
     */
    public static interface OkCancelListener {
        public void onDialogNextClick(final Bundle args);
        public void onDialogPreviousClick(final Bundle args);
        public void onDialogPositiveClick(final Bundle args);
        public void onDialogNegativeClick(final Bundle args);
    }
}
