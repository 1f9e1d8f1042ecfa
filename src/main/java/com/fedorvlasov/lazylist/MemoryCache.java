/*
 * Keeps decoded bitmaps in an access-ordered map capped at a byte budget, and also holds static
 * helpers that drive ad display. put adds each bitmap's row bytes times height to a running size,
 * then checkSize evicts the least recently accessed entries until the total is back within the
 * limit; get and clear read and reset the same map and counter. The static side does not touch any
 * cache instance: Go, through Package, reports whether a package named ru.khd.lib.ads was
 * installed by com.android.vending. When it was, checkCache hides the activity's banner and
 * ClearCache does nothing; otherwise checkCache loads a banner chosen by the activity's class
 * name, and ClearCache shows a rewarded ad with an interstitial fallback.
 */
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class MemoryCache {
    private static final String TAG = "MemoryCache";
    /**
     * Each get moves its entry to the tail of the access order, so iteration starts at the least
     * recently used bitmap, which checkSize depends on. Every single call is locked, but
     * containsKey followed by get or put is two separate locked steps.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    /**
     * Only put, checkSize and clear change this value, and each keeps it equal to the sum of
     * getSizeInBytes over the entries.
     */
    private long size = 0;//current allocated size
    /**
     * The constructor replaces this value, so 1000000 only applies until setLimit runs.
     */
    private long limit = 1000000;//max memory in bytes

    /**
     * With a maxMemory of 256 MB, the limit becomes 67108864 bytes.
     */
    public MemoryCache() {
        //use 25% of available heap size
        setLimit(Runtime.getRuntime().maxMemory() / 4);
    }

    /**
     * Only sets the bound; bitmaps already held are not evicted until the next put calls
     * checkSize. The log divides by 1024.0 twice, so 67108864 prints as 64.0MB.
     */
    public void setLimit(long new_limit) {
        limit = new_limit;
        Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }

    /**
     * An absent id gives null. containsKey and get are separate locked calls, and get also moves
     * the entry to the most recently used end. A NullPointerException is printed and reported as a
     * miss.
     */
    public Bitmap get(String id) {
        try {
            if (!cache.containsKey(id))
                return null;
            return cache.get(id);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing when Go returns true. Otherwise it shows an indeterminate progress
     * dialog until a rewarded ad loads, and falls back to an interstitial if that load fails. With
     * clearSerialCache set, the activity is finished once an ad loads, opens or starts.
     */
    public static void ClearCache(final Activity activity, final boolean clearSerialCache) {
        // When Go is true, the method returns without a dialog or any ad request.
        if (!Go(activity)) {
            // The indeterminate dialog stays up until one of the ad callbacks below dismisses it.
            final MaterialDialog md = new MaterialDialog.Builder(activity)
                    .progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .show();
            // The listener is in place before loadAd at the end, so the loaded or failed callback
            // reaches it.
            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(activity);
            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    // The ad is shown as soon as it loads. With clearSerialCache, the activity is
                    // finished right after show is called, not when the ad closes.
                    md.dismiss();
                    mAd.show();
                    if (clearSerialCache) {
                        activity.finish();
                    }
                }
                @Override
                public void onRewardedVideoAdOpened() {
                    // Opened and started repeat the dismissal and the finish, so whichever
                    // callback arrives first does them.
                    md.dismiss();
                    if (clearSerialCache) {
                        activity.finish();
                    }
                }
                @Override
                public void onRewardedVideoStarted() {
                    md.dismiss();
                    if (clearSerialCache) {
                        activity.finish();
                    }
                }
                @Override
                public void onRewardedVideoAdClosed() {
                    md.dismiss();
                }
                // No reward is granted, and leaving the app needs no handling.
                @Override
                public void onRewarded(RewardItem reward) {
                }
                @Override
                public void onRewardedVideoAdLeftApplication() {
                }
                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // A failed rewarded load falls back to a new interstitial that shows on load
                    // and finishes the activity in the same way.
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            md.dismiss();
                            mInterstitialAd.show();
                            if (clearSerialCache) {
                                activity.finish();
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            md.dismiss();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // When both ads fail, the dialog still closes, so the spinner does not
                            // stay on screen.
                            md.dismiss();
                        }
                    });
                    // Go is checked again because this callback runs later, after the ad
                    // load has failed.
                    if (!Go(activity)) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    } else {
                        md.dismiss();
                    }
                }
            });
            // Starts the rewarded load; everything after this happens in the listener callbacks.
            mAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                    new AdRequest.Builder().build());
        }
    }

    /**
     * Replacing an id first subtracts the old bitmap's size, so each id is counted once: replacing
     * a 40000-byte bitmap with an 80000-byte one raises size by 40000. A null bitmap counts as 0.
     * Any Throwable is printed and swallowed.
     */
    public void put(String id, Bitmap bitmap) {
        try {
            if (cache.containsKey(id))
                size -= getSizeInBytes(cache.get(id));
            cache.put(id, bitmap);
            size += getSizeInBytes(bitmap);
            checkSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Picks the banner view id from the activity's local class name, which is its name with the
     * app package prefix removed. The banner is then hidden when Go is true and loaded otherwise.
     * The three profile cases also count visits.
     */
    public static void checkCache(Activity activity) {
        // A class name that is not listed leaves this at 0.
        Integer ID = 0;
        switch (activity.getLocalClassName()) {
            case "MainPage":
                ID = R.id.adView;
                break;
            case "net.pellato.Views.new_main":
                ID = R.id.new_items_ads;
                break;
            case "Views.Favourites":
                ID = R.id.favourites_ads;
                break;
            case "net.pellato.Views.new_favs":
                ID = R.id.new_favs_ads;
                break;
            case "Views.Offline_Favourites":
                ID = R.id.off_favourites_ads;
                break;
            case "Views.Registration":
                ID = R.id.register_ads;
                break;
            case "Views.WriteComment":
                ID = R.id.write_comment_ads;
                break;
            case "Comments":
                ID = R.id.comment_ads;
                break;
            case "net.pellato.Views.new_comments":
                ID = R.id.new_comment_ads;
                break;
            case "DownloadEpisodes":
                ID = R.id.download_episode_ads;
                break;
            case "Episodes":
                ID = R.id.episode_ads;
                break;
            case "Search":
                ID = R.id.search_ads;
                break;
            case "Views.MaterialSearch":
                ID = R.id.m_search_ads;
                break;
            case "net.pellato.Views.new_search":
                ID = R.id.new_m_search_ads;
                break;
            case "Services.UAKino":
                ID = R.id.uakino_ads;
                break;
            case "Services.Filmix":
                ID = R.id.filmix_ads;
                break;
            case "Services.Zona":
                ID = R.id.zona_ads;
                break;
            case "Services.HDGO":
                ID = R.id.hdgo_ads;
                break;
            case "com.pellato.filmix.Services.Kodik":
                ID = R.id.kodik_ads;
                break;
            // Filmix and HDGO each appear under two class names that map to the same banner id.
            case "com.pellato.filmix.Services.Filmix":
                ID = R.id.filmix_ads;
                break;
            case "com.pellato.filmix.Services.HDGO":
                ID = R.id.hdgo_ads;
                break;
            case "Services.VideoFrame":
                ID = R.id.vf_ads;
                break;
            case "Services.KinoKong":
                ID = R.id.kk_ads;
                break;
            case "net.pellato.Services.Kinosha":
                ID = R.id.ksh_ads;
                break;
            case "TopActivity":
                ID = R.id.top_ads;
                break;
            case "Torrent":
                ID = R.id.torrent_ads;
                break;
            case "ru.khd.lib.torrents.gui.Search":
                ID = R.id.torrents_ads_2;
                break;
            case "ItemsList":
                ID = R.id.items_ads;
                break;
            case "Settings":
                ID = R.id.settings_ads;
                break;
            case "net.pellato.Views.new_settings":
                ID = R.id.new_settings_ads;
                break;
            case "net.pellato.Views.Settings.settings_1":
                ID = R.id.settings_1_ads;
                break;
            case "net.pellato.Views.Settings.settings_2":
                ID = R.id.settings_2_ads;
                break;
            case "net.pellato.Views.Settings.settings_3":
                ID = R.id.settings_3_ads;
                break;
            case "Extensions.Plugins":
                ID = R.id.plugins_ads;
                break;
            case "Extensions.ContactUs":
                ID = R.id.contact_ads;
                break;
            case "com.pellato.filmix.Views.FilmixMain":
                ID = R.id.filmix_main_ads;
                break;
            case "com.pellato.filmix.Views.SearchFilmix":
                ID = R.id.filmix_search_ads;
                break;
            case "com.pellato.filmix.Views.CommentsFilmix":
                ID = R.id.filmix_comment_ads;
                break;
            case "com.pellato.filmix.Views.ReviewsFilmix":
                ID = R.id.filmix_review_ads;
                break;
            case "com.pellato.filmix.Views.ProfileFilmix":
                ID = R.id.filmix_profile_ads;
                // Visit counter: 0 and 1 are incremented, while 2 or more resets to 0 and requests
                // an interstitial. Starting from 0, the third call shows one (0→1, 1→2, 2→0 with
                // an ad). All three profile cases share Settings.Ads, so a visit to any of them
                // advances the same count.
                int ads = Settings.Ads.Get(activity);
                if (ads < 2) {
                    ads++;
                } else {
                    ads = 0;
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Shown as soon as it loads; closing needs no handling.
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                        }
                    });
                    // The counter is still reset and stored when Go skips the load.
                    if (!Go(activity)) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }
                }
                // Stored on every visit, whether or not an ad was requested.
                Settings.Ads.Set(activity, ads);
                break;
            case "net.pellato.Views.new_profile":
                ID = R.id.new_profile_ads;
                // Same counter rule and shared setting as the previous profile case.
                int new_ads = Settings.Ads.Get(activity);
                if (new_ads < 2) {
                    new_ads++;
                } else {
                    new_ads = 0;
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                        }
                    });
                    if (!Go(activity)) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }
                }
                Settings.Ads.Set(activity, new_ads);
                break;
            case "Profile":
                ID = R.id.profile_ads;
                int old_ads = Settings.Ads.Get(activity);
                if (old_ads < 2) {
                    old_ads++;
                } else {
                    old_ads = 0;
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {
                        }
                    });
                    if (!Go(activity)) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequest);
                    }
                }
                Settings.Ads.Set(activity, old_ads);
                break;
            case "com.pellato.filmix.Views.Randomizer":
                ID = R.id.randomizer_ads;
                break;
        }
        // Looks up the banner in the current layout; the calls below need that view to exist.
        AdView mAdView = activity.findViewById(ID);
        // The ads SDK is initialized on every call, before the banner request.
        MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        // When Go is true, no request is sent and the banner is removed from the layout.
        if (Go(activity)) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after each put. Entries are removed from the least recently accessed end until size is
     * at or under limit. With a limit of 100000 and entries of 60000 then 50000, the 60000 one is
     * removed and the other stays. A single new bitmap larger than the limit is removed as well,
     * leaving the map empty.
     */
    private void checkSize() {
        Log.i(TAG, "cache size=" + size + " length=" + cache.size());
        if (size > limit) {
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();//least recently accessed item will be the first one iterated
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                size -= getSizeInBytes(entry.getValue());
                iter.remove();
                if (size <= limit)
                    break;
            }
            Log.i(TAG, "Clean cache. New size " + cache.size());
        }
    }

    /**
     * The map and the byte count are reset together, so later puts start counting from 0.
     */
    public void clear() {
        try {
            cache.clear();
            size = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bytes per row times rows: a 100×100 ARGB_8888 bitmap has 400-byte rows and counts 40000.
     * null counts as 0, so callers can pass absent values.
     */
    long getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null)
            return 0;
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * True only when the package named ru.khd.lib.ads is installed and its installer is
     * com.android.vending. Any exception gives false, including NameNotFoundException for a
     * missing package or a null installer reaching equals.
     */
    private static boolean Package(Context context) {
        PackageInfo pi = null;
        boolean Package_status = false;
        try {
            pi = context.getPackageManager().getPackageInfo("ru.khd.lib.ads", 0);
            String installer = context.getPackageManager().getInstallerPackageName(pi.packageName);
            String store = "com.android.vending";
            if (installer.equals(store)) {
                if (pi != null) {
                    Package_status = true;
                }
            }
        } catch (Exception e) {

        }
        return Package_status;
    }

    /**
     * Used by checkCache and ClearCache to decide whether ads are skipped.
     */
    public static boolean Go(Context context) {
        return Package(context);
    }
}
