/*
 * Keeps a lazily created, process-wide instance that requests banner ads into a given AdView and
 * holds at most one interstitial ad. showInterstitial does nothing until loadInterstitial has run
 * and that ad has finished loading.
 */
package app.core.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import ru.brivoRio.R;

/**
 * Loads the banner and the interstitial ad that the screens show.
 */
public class AdManager {

    private static AdManager instance = null;
    private InterstitialAd interstitialAd;

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void loadBanner(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Keeps an interstitial that is already loaded, so that it is still there to be shown.
     */
    public void loadInterstitial(Activity activity) {
        // An ad that is missing or not yet loaded, including one still loading, is replaced by a
        // new one tied to this activity.
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
