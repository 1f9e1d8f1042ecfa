/*
 * Shows a rewarded video ad on request. Show puts up a progress dialog that the user cannot
 * cancel, registers a listener on the ad instance and then starts loading. Once the ad has loaded,
 * the listener shows it and closes the dialog. If loading fails, the listener closes the dialog
 * with an error toast, and it shows a thank-you toast when the reward is granted.
 */
package ru.talrolor.kino.hd.Extensions;

import android.content.Context;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import ru.talrolor.kino.hd.R;

public class Reward {


    /**
     * Static so that the latest instance outlives the call; each Show replaces it.
     */
    private static RewardedVideoAd mAd;

    public static void Show (final Context c) {

        // Because the dialog is not cancelable, only the loaded and failed callbacks can close it.
        final MaterialDialog dialog = new MaterialDialog.Builder(c)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .content(R.string.getting_ads)
                .cancelable(false)
                .build();
        dialog.show();

        mAd = MobileAds.getRewardedVideoAdInstance(c);

        // The listener is set before loadAd so that it is in place when the load result arrives.
        mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                mAd.show();
                dialog.dismiss();
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
            }

            @Override
            public void onRewarded(RewardItem reward) {
                Toast.makeText(c, R.string.thanks_for_help, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                Toast.makeText(c, R.string.ads_get_error, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });

        mAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());
    }
}
