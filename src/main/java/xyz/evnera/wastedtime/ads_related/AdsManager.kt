/*
 * Shows or hides banner and interstitial ads according to hasAds. Construction calls
 * updatePersonalizedAds, which builds one shared AdRequest.Builder from the stored consent status,
 * loads the banner and creates an interstitial that reloads after each close. showInterstial
 * reuses that builder and interstitial, so updatePersonalizedAds must have run with ads on;
 * removeAds collapses the banner instead.
 */
package xyz.evnera.wastedtime.ads_related

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import xyz.evnera.wastedtime.helpers.Constants
import xyz.evnera.wastedtime.helpers.HelperFuns

class AdsManager(private val context: Context, private val adView: AdView, private val viewAboveAd: View, private var hasAds: Boolean) {
    private var interstitialAd: InterstitialAd? = null
    /**
     * Shared by the banner load, the interstitial loads and showInterstial; assigned only while
     * hasAds is true.
     */
    private var adsBuilder: AdRequest.Builder? = null

    init {
        updatePersonalizedAds()
    }

    fun removeAds() {
        hasAds = false
        updatePersonalizedAds()
    }

    fun showInterstial() {
        // The !! requires the context to resolve to an activity, whose UI thread runs the ad
        // calls.
        HelperFuns.getActivity(context)!!.runOnUiThread {
            // Shows the interstitial only when ads are on and one has finished loading; otherwise,
            // with ads on, it requests another load.
            if (hasAds && interstitialAd != null && interstitialAd!!.isLoaded) {
                interstitialAd!!.show()
            } else if (hasAds) {
                interstitialAd!!.loadAd(adsBuilder!!.build())
            }
        }
    }

    fun updatePersonalizedAds() {
        if (hasAds) {
            val consentInfo = ConsentInformation.getInstance(context)
            adsBuilder = if (consentInfo.consentStatus == ConsentStatus.NON_PERSONALIZED) {
                // request non-personalised ads
                val extras = Bundle()
                extras.putString("npa", "1")
                AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            } else {
                AdRequest.Builder()
            }
            // Runs after adsBuilder is assigned, so the banner uses the same consent-based request
            // as the interstitial.
            setAdsBanner()
            interstitialAd = InterstitialAd(context)
            interstitialAd!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            interstitialAd!!.loadAd(adsBuilder!!.build())
            // Reloading on each close means a later showInterstial call can usually find an ad
            // ready.
            interstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() =
                        interstitialAd!!.loadAd(adsBuilder!!.build())
            }
        } else {
            adView.visibility = View.GONE
            val la = viewAboveAd.layoutParams as LinearLayout.LayoutParams
            // Removes the gap kept above the banner now that the banner is gone.
            la.bottomMargin = 0
        }
    }

    private fun setAdsBanner() {
        //dp to px is dp*(dpi/160)
        val adHeight: Int = (70 * context.resources.displayMetrics.density + 0.5).toInt()
        val la = adView.layoutParams as LinearLayout.LayoutParams
        // Turns 70dp into pixels and subtracts them from a small share of the screen width, giving
        // a negative margin; at density 2 and width 1080, 29.9 - 140 truncates to -110.
        la.topMargin = (HelperFuns.getScreenWidth(context) * 0.0277f - adHeight).toInt()
        if (adsBuilder != null)
            adView.loadAd(adsBuilder!!.build())
        else {
            // request non-personalised ads
            val extras = Bundle()
            extras.putString("npa", "1")
            adView.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
        }
    }

    companion object {
        /**
         * 60 * 5 = 300 seconds.
         */
        const val INTERSTITIAL_FREQUENCY_SECONDS = Constants.SECONDS_PER_MINUTE * 5
    }

}
