// Stand-in for the ads SDK (com.google.android.gms:play-services-ads), which no registry here serves:
// the reward a rewarded ad grants; the project reads nothing from it.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
