/*
 * Shows a subscription offer screen backed by Google Play Billing: it displays the trial product's
 * price and runs the purchase flow when the trial button is tapped. onCreate also starts an
 * IP-based location lookup that stores its fields in the shared Constants object, and
 * handlePurchase later reads those fields. When a purchase is PURCHASED and not yet acknowledged,
 * it is acknowledged. The user's Firebase record, keyed by Android ID, gets its Subscription flag
 * set to "yes", and a form POST of name, location and device details is sent. The screen then
 * closes after one second. Every billing call relies on setupBillingClient having initialized the
 * lateinit client first.
 */
package com.lanrotix.quickreads.business

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.TextView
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
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.util.Timer

import kotlin.concurrent.schedule

import org.json.JSONException

/**
 * Implements both billing listeners, so the client set up in setupBillingClient delivers purchase
 * updates and acknowledgement results back to this activity.
 */
class ReadWithoutLimitsActivity: AppCompatActivity(), PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener {

    companion object {
        private const val TAG = "ReadWithoutLimits"
    }

    /**
     * Assigned in setupBillingClient during onCreate. querySkuDetails, launchPurchaseFlow and
     * handlePurchase all use it, so none of them may run before onCreate.
     */
    private lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_without_limits)

        Log.d(TAG, "Android ID: ${getAndroidID()}")
        // Not awaited: the response arrives asynchronously and only writes Constants, so the rest
        // of onCreate proceeds without location data.
        getGeoLocation()

        setupBillingClient()

        // Closing opens DiscountActivity and finishes this screen, so pressing back from there
        // does not return here.
        findViewById<MaterialCardView>(R.id.btnClose).setOnClickListener {
            val intent = Intent(this, DiscountActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }

        // Each tap queries the product details again before launching the flow. If that query
        // fails or finds no product, the tap has no visible effect.
        findViewById<MaterialCardView>(R.id.btnStartFreeTrial).setOnClickListener {
            launchPurchaseFlow()
        }
    }

    /**
     * Reads the platform ANDROID_ID setting. It is used as the child key under "Users" in Firebase
     * and as the deviceID form field.
     */
    private fun getAndroidID(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun getGeoLocation(){
        val queue = Volley.newRequestQueue(this)
        // A fresh queue is created per call and carries only this one request, so stopping it once
        // that request finishes releases its worker threads.
        queue.addRequestFinishedListener<Any> { queue.stop() }

        // Request a JSON response from the provided URL.
        val url = "http://ip-api.com/json/"
        val request = object : JsonObjectRequest(Method.GET, url, null, Response.Listener { response ->
            try {
                // Only a "success" status copies anything. Fields are copied in order, and
                // getString/getDouble throw on a missing key, so earlier fields keep their new
                // values while later ones stay as they were.
                if (response.getString("status") == "success") {
                    Constants.QUERY = response.getString("query")
                    Constants.COUNTRY = response.getString("country")
                    Constants.REGION_NAME = response.getString("regionName")
                    Constants.CITY = response.getString("city")
                    Constants.ZIP = response.getString("zip")
                    Constants.LATITUDE =  response.getDouble("lat")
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
            } catch (e: JSONException) {
                // incomplete response, location stays unset
            }

        },
                Response.ErrorListener {
                    Log.d(TAG, "Failed to fetch data.")
                }) {
            // Sends a fixed User-agent header with the lookup request in place of Volley's default
            // headers.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["User-agent"] = "java-ipapi-client"
                return headers
            }

        }

        // Add the request to the RequestQueue.
        queue.add(request)
    }

    /**
     * Registers this activity as the purchases listener. enablePendingPurchases lets PENDING
     * purchases arrive, and handlePurchase answers those with a toast. startConnection is
     * asynchronous, so the price query starts only after setup reports OK.
     */
    private fun setupBillingClient(){
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener{
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                    querySkuDetails()
                    Log.i(TAG, "Billing service is ready to use")
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected")
            }

        })
    }

    /**
     * Runs once billing setup reports OK. It checks subscription support synchronously, then
     * fetches details for the single trial SKU and writes the first result's formatted price into
     * the subtitle. String.replace swaps every "???" in the resource text, so a template "X ??? Y"
     * with price "$4.99" becomes "X $4.99 Y". An empty result or a non-OK response leaves the
     * subtitle unchanged.
     */
    fun querySkuDetails(){
        Log.d(TAG, "querySkuDetails")

        val skuList = ArrayList<String>()
        skuList.add("quickreads_business_subscription_7_day_trial")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
        var responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                // Process the result.
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList!=null ){
                    if(skuDetailsList.isNotEmpty()) {
                        val originalPrice: String = skuDetailsList[0].price
                        var subtitleText: String = getString(R.string.subscribe_subtitle_2).replace("???", originalPrice)
                        findViewById<TextView>(R.id.txtSubscribeSubtitle2).text = subtitleText
                    }
                }
            }
        } else {
            // Reached when isFeatureSupported returns anything but OK; no details query is made.
            Toast.makeText(
                applicationContext,
                "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG
            ).show()
        }

    }

    /**
     * Performs the same support check and details query as querySkuDetails, but passes the first
     * SkuDetails to launchBillingFlow. The purchase outcome arrives later in onPurchasesUpdated,
     * not here.
     */
    private fun launchPurchaseFlow(){

        val skuList = ArrayList<String>()
        skuList.add("quickreads_business_subscription_7_day_trial")
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
        var responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                // Process the result.
                if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList!=null ) {
                    if (skuDetailsList.isNotEmpty()) {
                        val billingParams: BillingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()
                        //now as we have the object , lets initiate the purchase flow.
                        billingClient.launchBillingFlow(this, billingParams)
                    }
                }
            }
        } else {
            Toast.makeText(
                applicationContext,
                "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The billing client calls this for flows launched here and for other purchase updates. An OK
     * result with a list handles each purchase in turn. An OK result with a null list matches
     * neither the first branch nor USER_CANCELED, so it falls to the last branch and logs code 0.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        //here when purchase completed, this method is triggered.
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases!=null ){
            for (purchase in purchases){
                handlePurchase(purchase)
            }
        }else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            Log.i(TAG, "User cancelled the purchase flow")
        }else{
            Log.i(TAG, "onPurchaseUpdated error: ${billingResult.responseCode}")
        }
    }

    /**
     * Only a PURCHASED purchase that is not yet acknowledged triggers acknowledgement, the
     * Firebase writes, the POST and closing. An already acknowledged purchase does nothing, so an
     * update delivered again after acknowledgement repeats none of these steps. PENDING shows a
     * toast, and other states are ignored.
     */
    private fun handlePurchase(purchase: Purchase){
        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED ){
            //user payment success
            // here you can confirm to billing library that you have given the content to user
            if( ! purchase.isAcknowledged){
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // The acknowledgement result arrives in onAcknowledgePurchaseResponse. It is not
                // awaited, so the Firebase reads below start immediately.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)

                val database = Firebase.database
                // Points at Users/<Android ID>/Name; the stored name becomes the name field of the
                // POST.
                val myRef = database.getReference("Users").child(getAndroidID()).child("Name")

                // Read from the database
                myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // Let's start with a generic string type
                        val t = object : GenericTypeIndicator<String?>() {}
                        val myName: String? = dataSnapshot.getValue(t)
                        // Everything below needs a stored Name. With no value at that path, no
                        // POST is attempted.
                        if(dataSnapshot.value!=null) {
                            Log.d(TAG, "User\u2019s name is $myName")
                            // Constants are read when this callback runs, so they hold whatever
                            // the location lookup stored by then, or their earlier values if it
                            // has not finished.
                            val myCity = Constants.CITY
                            val myRegionName = Constants.REGION_NAME
                            val myZip = Constants.ZIP
                            val myTimezone = Constants.TIMEZONE
                            val deviceID = getAndroidID()
                            val deviceName = getDeviceName()
                            // For example, a release of "13" yields "Android 13".
                            val deviceOSVersion = "Android " + Build.VERSION.RELEASE
                            val deviceIP = Constants.QUERY
                            val deviceISP = Constants.ISP
                            if (deviceName != null) {
                                if (myName != null) {
                                    shootPaymentEmail(
                                        myName,
                                        Constants.COUNTRY,
                                        BuildConfig.VERSION_NAME,
                                        myCity,
                                        myRegionName,
                                        myZip,
                                        myTimezone,
                                        deviceID,
                                        deviceName,
                                        deviceOSVersion,
                                        deviceIP,
                                        deviceISP
                                    )
                                }
                                Log.d(
                                    TAG,
                                    "Payment email sent successfully"
                                )
                            }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        // Failed to read value
                        Log.d(TAG, "Failed to read value", error.toException())
                    }
                })

                val subscriptionRef = database.getReference("Users").child(getAndroidID()).child("Subscription")

                // Read from the database
                subscriptionRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // Writes "yes" whatever the snapshot holds. The single read only makes the
                        // write wait until that read completes.
                        subscriptionRef.setValue("yes")
                    }

                    override fun onCancelled(error: DatabaseError) {
                        // Failed to read value
                        Log.d(TAG, "Failed to read value", error.toException())
                    }
                })

                // close the screen shortly after the purchase
                Timer("SettingUp", false).schedule(1000) {
                    // Runs on the Timer's own thread about one second after scheduling. It does
                    // not wait for the acknowledgement, the Firebase calls or the POST to finish.
                    finish()
                    overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
                }
            }

        }else if (purchase.purchaseState == Purchase.PurchaseState.PENDING){
            Toast.makeText(applicationContext, "Purchase is pending, please complete transaction", Toast.LENGTH_LONG).show()

        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        billingResult.responseCode
    }

    /**
     * Avoids repeating the brand in the name. Manufacturer "Maker" with model "Maker A1" returns
     * "Maker A1", while model "A1" returns "Maker A1" too. startsWith is case-sensitive, so
     * "maker" with "Maker A1" gives "maker Maker A1".
     */
    fun getDeviceName(): String? {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else "$manufacturer $model"
    }

    /**
     * Sends the twelve values as a form-encoded POST. The response body is ignored and errors are
     * only logged. As in getGeoLocation, the queue stops itself after its single request finishes.
     */
    private fun shootPaymentEmail(
        name: String,
        country: String,
        appVersion: String,
        city: String,
        region: String,
        zip: String,
        timezone: String,
        deviceID: String,
        deviceName: String,
        deviceOSVersion: String,
        ip: String,
        isp: String
    ) {
        val queue = Volley.newRequestQueue(this)
        queue.addRequestFinishedListener<Any> { queue.stop() }

        // Request a string response from the provided URL.
        val url = "https://subscriptions.example/quickreads/new_subscription.php"
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener {
            },
            Response.ErrorListener {
                Log.d(
                    TAG,
                    "Error shooting our email"
                )
            }) {
            // Volley encodes the getParams map as the POST body, so this content type has to match
            // that encoding.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }

            // The map keys are the field names the receiving endpoint reads; the values are the
            // captured parameters, passed unchanged.
            override fun getParams(): Map<String, String> {

                //here we pass params
                val params = HashMap<String, String>()
                params["name"]= name
                params["country"]= country
                params["appVersion"]= appVersion
                params["city"]= city
                params["region"]= region
                params["zip"]= zip
                params["timezone"]= timezone
                params["deviceID"]= deviceID
                params["deviceName"]= deviceName
                params["osVersion"]= deviceOSVersion
                params["ip"]= ip
                params["isp"]= isp
                return params
            }
        }
        queue.add(stringRequest)
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the same exit animation as the close after a purchase, replacing the default
        // transition.
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)

    }
}
