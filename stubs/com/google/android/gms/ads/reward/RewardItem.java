// Stand-in for the AdMob SDK (play-services-ads): the reward a watched video grants. The app reads
// none of its members.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
