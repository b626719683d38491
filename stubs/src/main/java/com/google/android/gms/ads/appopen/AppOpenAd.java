// Stand-in for Google Mobile Ads (an ad service): an app-open ad with no network and no real ad. A non-blank
// ad unit id loads, a blank one fails; showing one reports it shown and then dismissed, as if closed at once. An ad
// shows once: showing it again, or on an Activity that is finishing, fails.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    /** The code the ad service gives a request that is not valid. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** The codes the ad service gives an ad shown a second time, and one shown while the app is not in front. */
    private static final int ERROR_CODE_AD_REUSED = 1;
    private static final int ERROR_CODE_APP_NOT_IN_FOREGROUND = 3;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean used;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Ad unit id is blank"));
            } else {
                loadCallback.onAdLoaded(new AppOpenAd(adUnitId));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        final boolean reused = used;
        used = true;
        if (fullScreenContentCallback == null) {
            return;
        }
        if (reused || activity.isFinishing()) {
            fullScreenContentCallback.onAdFailedToShowFullScreenContent(reused
                    ? new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown")
                    : new AdError(ERROR_CODE_APP_NOT_IN_FOREGROUND, "The app is not in the foreground"));
        } else {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
