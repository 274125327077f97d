/*
 * Runs a subscription offer screen. On creation it looks up the device's network location into
 * shared Constants fields, connects to Google Play Billing, and fills in the price text once the
 * subscription's details arrive. Tapping the trial button queries the same subscription and opens
 * the Play purchase sheet; results come back through onPurchasesUpdated, which passes each
 * purchase to handlePurchase. A purchased, unacknowledged subscription is acknowledged and marked
 * in the Firebase Realtime Database under the device's Android ID. When a stored name exists, it
 * is also reported by a form POST built from the Constants fields, and the screen closes a second
 * later.
 */
package com.lanrotix.quickreads.business

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.database.ktx.getValue
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_free_full_access.*
import java.util.Timer
import kotlin.concurrent.schedule
import org.json.JSONException

/**
 * Acts as its own purchase listener and acknowledgement listener, so billing results come straight
 * back to methods of this activity.
 */
class FreeFullAccessActivity : AppCompatActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    companion object {
        private const val TAG = "FreeFullAccess"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_full_access)
        // The same Android ID is later used as the child key under Users in Firebase, so one
        // device reads and writes one record.
        Log.d(TAG, "Android ID: ${getAndroidID()}")
        // The lookup is asynchronous; until its response arrives, the Constants location fields
        // keep whatever values they held before, and those are what a purchase report would send.
        getGeoLocation()

        // This assigns the lateinit billingClient synchronously inside onCreate, so it is set
        // before either button can be tapped.
        setupBillingClient()

        btnClose.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Closes this activity and the ones below it in the task with the same affinity,
            // leaving the MainActivity just started as the visible screen.
            finishAffinity()
        }

        btnStartFreeTrial.setOnClickListener {
            launchPurchaseFlow()
        }
    }

    @SuppressLint("HardwareIds")
    private fun getAndroidID(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun getGeoLocation()
    {
        // A new queue is made per call, and the finished listener stops it once its single request
        // completes, whether it succeeded or failed.
        val queue = Volley.newRequestQueue(this)
        queue.addRequestFinishedListener<Any> { queue.stop() }
        val url = "http://ip-api.com/json/"

        // Request a JSON object response from the provided URL.
        val jsonObjectRequest = object: JsonObjectRequest(
            Method.GET, url, null,
            Response.Listener { response ->
                try {
                    // Only a "success" status copies fields. If a key is missing, getString throws
                    // partway through, so fields assigned before it keep their new values and
                    // later ones keep their old values.
                    if(response.getString("status") == "success") {
                        // The "query" field is stored as the IP address, as the log line below
                        // labels it.
                        Constants.QUERY = response.getString("query")
                        Constants.COUNTRY = response.getString("country")
                        Constants.REGION_NAME = response.getString("regionName")
                        Constants.CITY = response.getString("city")
                        Constants.ZIP = response.getString("zip")
                        Constants.LATITUDE = response.getDouble("lat")
                        Constants.LONGITUDE = response.getDouble("lon")
                        Constants.TIMEZONE = response.getString("timezone")
                        Constants.ISP = response.getString("isp")

                        Log.d(TAG, "IP: ${Constants.QUERY}")
                        Log.d(TAG, "Country: ${Constants.COUNTRY}")
                        Log.d(TAG, "Region: ${Constants.REGION_NAME}")
                        Log.d(TAG, "City: ${Constants.CITY}")
                        Log.d(TAG, "Zip: ${Constants.ZIP}")
                        Log.d(TAG, "Latitude: ${Constants.LATITUDE}")
                        Log.d(TAG, "Longitude: ${Constants.LONGITUDE}")
                        Log.d(TAG, "Timezone: ${Constants.TIMEZONE}")
                        Log.d(TAG, "ISP: ${Constants.ISP}")
                    }
                }
                catch(e: JSONException)
                {
                }
            },
            Response.ErrorListener {
                // A network or HTTP failure is only logged; there is no retry, and Constants stays
                // unchanged.
                Log.d(TAG, "Failed to fetch data.")
            }
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // The request sends a custom User-agent header instead of Volley's default.
                val headers: MutableMap<String, String> =
                    HashMap()
                headers["User-agent"] = "java-ipapi-client"
                return headers
            }
        }

        // Add the request to the RequestQueue.
        queue.add(jsonObjectRequest)
    }

    /**
     * Read by querySkuDetails, launchPurchaseFlow and handlePurchase; assigned only in
     * setupBillingClient.
     */
    private lateinit var billingClient: BillingClient
    private fun setupBillingClient() {
        // setListener(this) routes purchase results to onPurchasesUpdated, and
        // enablePendingPurchases lets PENDING purchases arrive so handlePurchase can tell the user
        // about them.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an OK setup triggers the price query; any other code leaves the subtitle
                // text as the layout defines it.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready, so the subscription details can be queried.
                    querySkuDetails()
                    Log.i(TAG, "Billing service is ready to use")
                }
            }
            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected")
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun querySkuDetails() {
        Log.d(TAG, "querySkuDetails")
        // The list holds a single subscription ID, which is why the results are read at index 0.
        var skuList = ArrayList<String>()
        skuList.add("quickreads_business_subscription_7_day_trial")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
        // Subscription support is checked first; on devices that lack it, only a toast is shown
        // and no query is made.
        var billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                // Process the result.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                    var price = skuDetailsList[0].price
                    // Every "???" in the resource text is replaced with the store's formatted
                    // price; for example, "then ??? a week" with a price of "$2.99" becomes "then
                    // $2.99 a week".
                    var txtSubscribeSubtitle2Text = getString(R.string.subscribe_subtitle_2).replace("???", price)
                    txtSubscribeSubtitle2.text = txtSubscribeSubtitle2Text
                }
            }
        }
        else
        {
            Toast.makeText(applicationContext, "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Queries the subscription again, because launchBillingFlow needs a SkuDetails object and none
     * is kept from querySkuDetails.
     */
    private fun launchPurchaseFlow()
    {
        var skuList = ArrayList<String>()
        skuList.add("quickreads_business_subscription_7_day_trial")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
        var billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                // Process the result.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                    // Because this is a lambda and not an object, this is the activity. The
                    // purchase outcome arrives later through onPurchasesUpdated.
                    billingClient.launchBillingFlow(this, flowParams)
                }
            }
        }
        else
        {
            Toast.makeText(applicationContext, "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG).show()
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // An OK code with a null list does not match here and falls through to the last branch,
        // which logs it as an error carrying the OK code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "User cancelled the purchase flow")
        } else {
            // Handle any other error codes.
            Log.i(TAG, "onPurchaseUpdated error: ${billingResult.responseCode}")
        }
    }

    /**
     * Work is done only for a PURCHASED purchase that is not yet acknowledged, so an already
     * acknowledged purchase delivered again triggers nothing. PENDING shows a toast, and any other
     * state is ignored.
     */
    private fun handlePurchase(purchase: Purchase) {
        // Purchase delivered by the PurchasesUpdatedListener.
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            // Grant entitlement to the user.
            if(!purchase.isAcknowledged)
            {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // The acknowledgement result goes to onAcknowledgePurchaseResponse; the database
                // work and the close timer below start without waiting for it.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)

                //Read the user's name from Firebase to send along with the subscription notification
                val database = Firebase.database
                // Reads Users/<Android ID>/Name once.
                val nameRef = database.getReference("Users").child(getAndroidID()).child("Name")
                nameRef.addListenerForSingleValueEvent(object: ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        val value = snapshot.getValue<String>()
                        // If no name is stored for this device, no report is sent.
                        if (snapshot.value != null)
                        {
                            Log.d(TAG, "User’s name is " + value)
                            val country = Constants.COUNTRY
                            val city = Constants.CITY
                            val region = Constants.REGION_NAME
                            val zip = Constants.ZIP
                            val timezone = Constants.TIMEZONE
                            val deviceID = getAndroidID()
                            val deviceName = getDeviceName()
                            val osVersion = "Android ${Build.VERSION.RELEASE}"
                            val ip = Constants.QUERY
                            val isp = Constants.ISP
                            if(deviceName != null)
                            {
                                if(value != null)
                                {
                                    shootPaymentEmail(value, country, BuildConfig.VERSION_NAME, city, region, zip, timezone, deviceID, deviceName, osVersion, ip, isp)
                                }
                                Log.d(TAG, "Payment email sent successfully")
                            }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.d(TAG, "Failed to read value", error.toException())
                    }
                } )
                //Set Subscription = yes on Firebase
                val subscriptionRef = database.getReference("Users").child(getAndroidID()).child("Subscription")
                // The "yes" write happens inside onDataChange, so it takes place only after the
                // single read succeeds; a cancelled read writes nothing.
                subscriptionRef.addListenerForSingleValueEvent(object: ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        subscriptionRef.setValue("yes")
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.d(TAG, "Failed to read value", error.toException())
                    }
                } )

                //Close this screen after a short delay
                Timer("SettingUp", false).schedule(1000) {
                    finish()
                    overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
                }
            }
        }
        else if(purchase.purchaseState == Purchase.PurchaseState.PENDING)
        {
            // Tell the user the purchase still has to be completed.
            Toast.makeText(applicationContext, "Purchase is pending, please complete transaction", Toast.LENGTH_LONG).show()
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
    }

    /**
     * Avoids repeating the maker's name. With MANUFACTURER "Acme", a MODEL of "Acme X1" is
     * returned as is, while a MODEL of "X1" becomes "Acme X1". The comparison is case sensitive.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    /**
     * Sends the twelve values as one form-encoded POST; the response body is ignored and a failure
     * is only logged.
     */
    private fun shootPaymentEmail(name: String, country: String, appVersion: String, city: String, region: String, zip: String, timezone: String, deviceID: String, deviceName: String, osVersion: String, ip: String, isp: String) {
        //this is the url where you want to send the request
        val url = "https://notify.example/subscriptions/new_subscription.php"

        // Request a string response
        val queue = Volley.newRequestQueue(this)
        // As in getGeoLocation, the per-call queue stops itself after its one request finishes.
        queue.addRequestFinishedListener<Any> { queue.stop() }

        val postRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String> { response -> },
            Response.ErrorListener {
                Log.d(TAG, "Error shooting our email")
            }
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()

                params.put("name", name)
                params.put("country", country)
                params.put("appVersion", appVersion)
                params.put("city", city)
                params.put("region", region)
                params.put("zip", zip)
                params.put("timezone", timezone)
                params.put("deviceID", deviceID)
                params.put("deviceName", deviceName)
                params.put("osVersion", osVersion)
                params.put("ip", ip)
                params.put("isp",isp)

                return params
            }

            // Declares the body type to match the URL-encoded pairs produced from getParams.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
        }
        queue.add(postRequest)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Uses the same exit animation as the automatic close after a purchase, so both ways of
        // leaving look alike.
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
    }
}
