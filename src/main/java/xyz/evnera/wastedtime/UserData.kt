/*
 * Keeps a user's ad and newsletter choices in memory and writes each change to that user's node in
 * Firebase Realtime Database.
 */
package xyz.evnera.wastedtime

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import xyz.evnera.wastedtime.ads_related.AdsManager

class UserData(private var personalizedAds: String, private val hasAds:Boolean = true, private var newsletterEnabled:Boolean = false ) {
    var isNewslettersEnabled: Boolean
        get() = newsletterEnabled
        set(isEnabled){
            newsletterEnabled = isEnabled
            // The local field is set first, and the Firebase write completes asynchronously.
            userRef.child("newsletters_enabled").setValue(isEnabled)
        }

    fun savePersonalizedAds(adsManager: AdsManager, isPersonalized: Boolean) {
        personalizedAds = if (isPersonalized) "PERSONALIZED" else "NON_PERSONALIZED"
        userRef.child("personalized_ads").setValue(personalizedAds)
        // Called after the field is updated and the write is issued.
        adsManager.updatePersonalizedAds()
    }

    fun hasAds(): Boolean {
        return hasAds
    }

    private val userRef : DatabaseReference
        get() = FirebaseDatabase.getInstance().reference.child(GoogleConnect.USER_DATA_DATABASE).child(FirebaseAuth.getInstance().uid!!)


}
