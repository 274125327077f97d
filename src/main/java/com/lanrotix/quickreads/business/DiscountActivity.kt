/*
 * Sells one discounted subscription from a single screen. On creation it looks up the device's
 * approximate location from its public IP and stores the fields in Constants, then connects to the
 * billing service and, once connected, puts the subscription price into the title. The Continue
 * button fetches the product again and launches the purchase flow. Results arrive in
 * onPurchasesUpdated, which passes each purchase to handlePurchase. For a purchased item that is
 * not yet acknowledged, handlePurchase acknowledges it, reads the user's name from Firebase under
 * the Android ID, posts that name with the location and device details to a server, sets the
 * user's Subscription node to "yes", and closes the screen after a second.
 */
package com.lanrotix.quickreads.business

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
import com.android.volley.Request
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
import org.json.JSONObject

class DiscountActivity : AppCompatActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener  {

    /**
     * Assigned in setupBillingClient during onCreate; querySkuDetails, launchPurchaseFlow and
     * handlePurchase all use it, so none of them may run before onCreate.
     */
    private lateinit var billingClient : BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discount)

        Log.d(TAG, "Android ID: " + getAndroidID())
        // The geolocation request is asynchronous, so Constants is filled only when its response
        // arrives, possibly after billing setup has finished.
        getGeoLocation()
        setupBillingClient()

        val btnClose : MaterialCardView = findViewById(R.id.btnClose)
        btnClose.setOnClickListener {
            onBackPressed()
        }

        val btnContinue : MaterialCardView = findViewById(R.id.btnContinue)
        btnContinue.setOnClickListener {
            launchPurchaseFlow()
        }

    }

    /**
     * The same value serves as the key under Users in Firebase, so every read and write for this
     * device goes to one record.
     */
    private fun getAndroidID() : String {
        return Settings.Secure.getString(this.contentResolver,
            Settings.Secure.ANDROID_ID)
    }

    private fun getGeoLocation(){
        val queue = Volley.newRequestQueue(this)
        // Each call builds its own queue for a single request, and this listener stops that queue
        // once the request finishes, whether it succeeded or failed.
        queue.addRequestFinishedListener<Any> { queue.stop() }

        val geoLocationRequest = object : JsonObjectRequest(Request.Method.GET,"http://ip-api.com/json/", null,
            Response.Listener<JSONObject> { res ->
                try {
                    // Fields are copied only when status is "success"; otherwise Constants keeps
                    // whatever it held. A missing key makes getString throw, and the exception is
                    // swallowed, so fields assigned before that key stay updated while later ones
                    // do not.
                    if(res.getString("status") == "success") {
                        Constants.QUERY = res.getString("query")
                        Constants.COUNTRY = res.getString("country")
                        Constants.REGION_NAME = res.getString("regionName")
                        Constants.CITY = res.getString("city")
                        Constants.ZIP = res.getString("zip")
                        Constants.LATITUDE = res.getDouble("lat")
                        Constants.LONGITUDE = res.getDouble("lon")
                        Constants.TIMEZONE = res.getString("timezone")
                        Constants.ISP = res.getString("isp")

                        Log.d(TAG, "IP: " + Constants.QUERY)
                        Log.d(TAG, "Country: " + Constants.COUNTRY)
                        Log.d(TAG, "Region: " + Constants.REGION_NAME)
                        Log.d(TAG, "City: " + Constants.CITY)
                        Log.d(TAG, "Zip: " + Constants.ZIP)
                        Log.d(TAG, "Latitude: " + Constants.LATITUDE)
                        Log.d(TAG, "Longitude: " + Constants.LONGITUDE)
                        Log.d(TAG, "Timezone: " + Constants.TIMEZONE)
                        Log.d(TAG, "ISP: " + Constants.ISP)
                    }
                }catch (e : JSONException){
                }
            },
            Response.ErrorListener {
                Log.d(TAG, "Failed to fetch data.")
            }) {

            // The returned map replaces the request's headers with this single User-agent entry.
            override fun getHeaders(): MutableMap<String, String> {
                val headers : HashMap<String, String> = HashMap<String, String>()
                headers.put("User-agent", "java-ipapi-client");
                return headers
            }
        }

        queue.add(geoLocationRequest)
    }

    private fun setupBillingClient(){
        // Registering this activity as listener routes purchase results to onPurchasesUpdated, and
        // enablePendingPurchases allows the PENDING state that handlePurchase answers with a
        // toast.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                // The price is loaded only on an OK setup; on any other code the title keeps its
                // layout text.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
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
     * Requests details for ID_DISCOUNT as a subscription, after checking that the device supports
     * subscriptions, and writes the localized price into the title by replacing the "???"
     * placeholder. For example, if the string read "Only ??? a month" and the price were "$1.99",
     * the title would become "Only $1.99 a month".
     */
    fun querySkuDetails(){
        Log.d(TAG, "querySkuDetails")
        val skuList = ArrayList<String>()
        skuList.add(ID_DISCOUNT)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    // Only the first entry is used; an empty or null list leaves the title
                    // unchanged.
                    if(skuDetailsList.isNotEmpty()){
                        val price = skuDetailsList[0].price
                        val title = getString(R.string.subscribe_title_3)
                        val subscribeMessage = title.replace("???", price)
                        findViewById<TextView>(R.id.txtSubscribeTitle).text = subscribeMessage
                    }
                }
            }
        }else {
            Toast.makeText(applicationContext, "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG).show()
        }
    }

    // Launch purchase flow
    private fun launchPurchaseFlow() {
        // Repeats the query from querySkuDetails instead of keeping its result, so each click
        // fetches fresh details before the flow starts.
        val skuList = ArrayList<String>()
        skuList.add(ID_DISCOUNT)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    if(skuDetailsList.isNotEmpty()){
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()
                        // Inside this Kotlin lambda, this still refers to the activity, which
                        // launchBillingFlow needs in order to show the purchase screen.
                        billingClient.launchBillingFlow(this, billingFlowParams)
                    }
                }
            }
        }else {
            Toast.makeText(applicationContext, "Sorry, Subscription not Supported. Please Update Play Store", Toast.LENGTH_LONG).show()
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // A null list with OK falls through to the generic branch, which logs the numeric response
        // code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User cancelled the purchase flow")
        } else {
            Log.i(TAG, "onPurchaseUpdated error: " + billingResult.responseCode)
        }
    }

    // Handling the purchase
    private fun handlePurchase(item: Purchase) {
        // Only PURCHASED items that are not yet acknowledged take the full path, so a purchase
        // delivered again after acknowledgment does not repeat the post or the Firebase writes.
        // PENDING shows a toast, and every other state is ignored.
        if (item.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase
            if (!item.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(item.purchaseToken)
                // Acknowledgment runs asynchronously and reports to onAcknowledgePurchaseResponse;
                // the steps below start without waiting for its result.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)

                //Check for user's name in firebase
                val database = Firebase.database
                val nameRef = database.getReference("Users").child(getAndroidID()).child("Name")
                nameRef.addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // The presence check below uses snapshot.value, so a missing Name node
                        // skips the post entirely.
                        val name: String? = snapshot.getValue(object : GenericTypeIndicator<String?>(){})
                        if(snapshot.value != null){
                            Log.d(TAG, "User’s name is " + name)

                            // These values are read from Constants at this moment, so they hold
                            // whatever the earlier geolocation response stored.
                            val country = Constants.COUNTRY
                            val city = Constants.CITY
                            val region = Constants.REGION_NAME
                            val zip = Constants.ZIP
                            val timezone = Constants.TIMEZONE
                            val deviceID = getAndroidID()
                            val deviceName = getDeviceName()
                            val osVersion = "Android " + Build.VERSION.RELEASE
                            val ip = Constants.QUERY
                            val isp = Constants.ISP

                            if (deviceName != null) {

                                // The post is sent only when a name was read.
                                if (name != null) {
                                    shootPaymentEmail(name, country, BuildConfig.VERSION_NAME, city,
                                        region, zip, timezone, deviceID, deviceName, osVersion,
                                        ip, isp)
                                }

                                Log.d(TAG, "Payment email sent successfully")
                            }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.d(TAG, "Failed to read value", error.toException())
                    }
                })

                //Subscribe User
                val subscriptionRef = database.getReference("Users").child(getAndroidID()).child("Subscription")
                // The read only serves as a trigger: onDataChange writes "yes" whatever the node
                // held before, and onCancelled writes nothing.
                subscriptionRef.addListenerForSingleValueEvent(object : ValueEventListener{
                    override fun onDataChange(snapshot: DataSnapshot) {
                        subscriptionRef.setValue("yes")
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Log.d(TAG, "Failed to read value", error.toException())
                    }
                })

                // Closes the screen one second after handling begins, with the same exit animation
                // as the back press. It does not wait for the Firebase reads or the post to
                // complete.
                Timer("SettingUp", false).schedule(1000) {
                    finish()
                    overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
                }


            }
        } else if (item.purchaseState == Purchase.PurchaseState.PENDING) {
            Toast.makeText(applicationContext, "Purchase is pending, please complete transaction", Toast.LENGTH_LONG).show()
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
    }

    /**
     * The comparison is case-sensitive. With manufacturer "Google" and model "Pixel 7" it returns
     * "Google Pixel 7". With manufacturer "samsung" and model "samsung SM-G991B" it returns the
     * model unchanged, avoiding a doubled name.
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
     * Posts the purchase details as a form to a fixed server URL through a queue that stops itself
     * afterwards. The response body is ignored, and a failure is only logged.
     */
    private fun shootPaymentEmail( name: String, country: String, appVersion: String, city: String,
                                  region: String, zip: String, timezone: String, deviceID: String,
                                  deviceName: String, osVersion: String, ip: String, isp: String) {
        val queue = Volley.newRequestQueue(this)
        queue.addRequestFinishedListener<Any> { queue.stop() }

        val url = "https://payments.example/quickreads/new_subscription.php"

        val emailPaymentRequest = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
        }, Response.ErrorListener { error ->
            Log.d(TAG, "Error shooting our email")
        }){
            // Volley form-encodes this map into the request body, matching the content type
            // declared below.
            override fun getParams(): MutableMap<String, String> {
                val params =  HashMap<String, String>()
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
                params.put("isp", isp)
                return params
            }
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded";
            }
        }

        queue.add(emailPaymentRequest)
    }

    /**
     * The close button also calls this method, so both ways out of the screen play the same exit
     * animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
    }

    companion object {
        private const val TAG = "Discount"
        /**
         * The single product ID used by both the price lookup and the purchase flow.
         */
        private const val ID_DISCOUNT = "quickreads_business_subscription_discount"
    }
}
