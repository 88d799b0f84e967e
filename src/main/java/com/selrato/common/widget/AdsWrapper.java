/*
 * Builds one banner ad view, from either the nend SDK or the Google Mobile Ads SDK, and pins it to
 * the bottom of an Activity's content. Ad keys come from two places: a Bundle passed to
 * setArguments, or, in start, an Activity that implements hasAdKeys, whose values replace any from
 * the Bundle. start then picks a network from the device language, which keys are present and an
 * API-level check. It creates and loads the view and overlays it with addContentView. resume,
 * pause and destroy forward the host lifecycle to whichever view was created, and do nothing while
 * none exists.
 */
package com.selrato.common.widget;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selrato.common.ApiHelper;
import com.selrato.common.util.LogUtil;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * 複数の広告SDKをまとめて扱うためのwrapper class
 */
public class AdsWrapper {

    /**
     * Bundle keys read by setArguments; the nend spot id is stored as an int, the other two as
     * strings.
     */
    public static final String KEY_NEND_API_KEY = "key_nend_api_key";
    public static final String KEY_NEND_SPOT_ID = "key_nend_spot_id";
    public static final String KEY_ADMOB_SPOTID = "key_admob_spotid";
    protected static final int AD_HEIGHT = 54;

    protected String mNendAPIKey;
    /**
     * Null means no nend spot is configured; setupAdmobFooter needs both this and mNendAPIKey
     * non-null before it can choose nend.
     */
    protected Integer mNendSpotID;
    protected String mAdmobUnitId;

    private Activity activity;
    @Nullable
    private Fragment mFragment;

    private View adView;

    public AdsWrapper() {
    }

    public AdsWrapper(final Activity activity) {
        this.activity = activity;
    }

    public AdsWrapper(final Fragment fragment) {
        mFragment = fragment;
        this.activity = fragment.getActivity();
    }

    /**
     * アクティビティを登録する.
     */
    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    public void setArguments(final Bundle data) {
        if (data != null) {
            mNendAPIKey = data.getString(KEY_NEND_API_KEY);
            mNendSpotID = data.getInt(KEY_NEND_SPOT_ID);
            // Bundle.getInt returns 0 for a missing key, so a zero id is treated the same as an
            // absent one.
            if (mNendSpotID == 0)
                mNendSpotID = null;
            mAdmobUnitId = data.getString(KEY_ADMOB_SPOTID);
        } else {
            LogUtil.e("AdsWrapper", "savedInstanceState is null!");
        }
    }

    public void start() {
        // Keys from the Activity overwrite those from setArguments, and setupAdmobFooter reads the
        // fields straight after, so all keys must be in place before start is called.
        if (activity instanceof hasAdKeys) {
                final Pair<String, Integer> keys = ((hasAdKeys) activity).getNendProperty();
                mNendAPIKey = keys.first;
                mNendSpotID = keys.second;
                mAdmobUnitId = ((hasAdKeys) activity).getAdmobSpotId();
        }
        setupAdmobFooter();
    }

    public void resume() {
        if (adView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView)adView).resume();
        } else if (adView instanceof net.nend.android.NendAdView) {
            ((net.nend.android.NendAdView)adView).resume();
        }
    }

    public void pause() {
        if (adView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView)adView).pause();
        } else if (adView instanceof net.nend.android.NendAdView) {
            ((net.nend.android.NendAdView)adView).pause();
        }
    }

    /**
     * Only an AdMob view gets a destroy call; a nend view is left as it is.
     */
    public void destroy() {
        if (adView instanceof com.google.android.gms.ads.AdView) {
            ((com.google.android.gms.ads.AdView)adView).destroy();
        }
    }

    /**
     * Lets the host Activity supply its own keys: getNendProperty returns the API key as first and
     * the spot id as second, and getAdmobSpotId returns the AdMob unit id.
     */
    public interface hasAdKeys {
        Pair<String,Integer> getNendProperty();
        String getAdmobSpotId();
    }

    protected void setupAdmobFooter() {
        final String lang = Locale.getDefault().getLanguage();
        // 言語別広告表示ロジック
        final int NO_ADS = 0;
        final int ADMOB = 1;
        final int ADMOB_SMART = 2;
        final int NEND = 3;
        // Example: language "ja" with both nend keys set gives NEND even when an AdMob id exists;
        // "en" with all keys set and the GINGERBREAD check true gives ADMOB; "en" without an AdMob
        // id falls back to NEND; with no keys at all the result is NO_ADS.
        final int ads =
            mNendSpotID != null && mNendAPIKey != null
                    && ("ja".equals(lang) || mAdmobUnitId == null || !ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD)) ?
                    NEND // nend keyが設定されていて、日本語またはadmobが使えない場合
                    : mAdmobUnitId != null && (!"ja".equals(lang) || mNendAPIKey == null || mNendSpotID == null) ?
                    ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.GINGERBREAD) ?
                        ADMOB
                            : ADMOB_SMART // admob unit idが設定されている場合
                    : NO_ADS; // どちらもない

        // default shares the NEND branch; ADMOB_SMART and NO_ADS return before any view is added,
        // leaving adView as it was.
        switch (ads) {
            default:
            case NEND:
                adView = new net.nend.android.NendAdView(activity, mNendSpotID, mNendAPIKey);
                ((net.nend.android.NendAdView)adView).setGravity(Gravity.CENTER_HORIZONTAL);
                ((net.nend.android.NendAdView)adView).loadAd();
                break;
            case ADMOB:
                adView = new com.google.android.gms.ads.AdView(activity);
                ((com.google.android.gms.ads.AdView)adView).setAdUnitId(mAdmobUnitId);
                ((com.google.android.gms.ads.AdView)adView).setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                // Create an ad request.
                final com.google.android.gms.ads.AdRequest adRequest
                        = new com.google.android.gms.ads.AdRequest.Builder()
                        .build();
                // Start loading the ad in the background.
                ((com.google.android.gms.ads.AdView)adView).loadAd(adRequest);
                break;
            case ADMOB_SMART:
            case NO_ADS:
                return;
        }
        adView.setVisibility(View.VISIBLE);

        final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(params);
        // The ad sits in a full-screen LinearLayout with bottom, horizontally centred gravity,
        // added on top of the existing content, so it shows at the bottom edge without touching
        // the Activity's own layout.
        final LinearLayout wrapper = new LinearLayout(activity);
        wrapper.addView(adView);
        wrapper.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        activity.addContentView(wrapper, lparams);
    }
}
