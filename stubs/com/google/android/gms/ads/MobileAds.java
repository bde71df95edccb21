// Stand-in for the AdMob SDK (play-services-ads): start-up and the rewarded-video instance, with no
// network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // Not a singleton here, unlike the SDK.
        return new RewardedVideoAd();
    }
}
