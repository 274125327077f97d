/*
 * Runs the home screen. It greets the user by a name read from the Realtime Database and fills
 * three horizontal book rows from queries on the Books node. A live Subscription value decides
 * whether the free row and the subscribe panel are shown, and every per-user database path is
 * keyed by the device's ANDROID_ID. A GeoIP lookup fills shared Constants fields, and a later
 * successful purchase reads those fields into a form POST, so that request carries whatever they
 * hold at that moment. Google Play Billing is connected in onCreate: the trial button queries the
 * subscription SKU and launches the flow, and onPurchasesUpdated acknowledges the purchase, marks
 * the user subscribed and closes the activity. Adapters start in onCreate and stop in onDestroy,
 * while the local broadcast receiver is registered only between onStart and onStop.
 */
package com.lanrotix.quickreads.business

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.database.ktx.getValue
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.lanrotix.quickreads.Book

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer

import kotlin.concurrent.schedule

import org.json.JSONException

/**
 * Acts as its own billing listeners: setupBillingClient passes this to setListener, so purchase
 * results arrive in onPurchasesUpdated, and handlePurchase passes this to acknowledgePurchase, so
 * acknowledgements arrive in onAcknowledgePurchaseResponse.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * The three row adapters are assigned by loadFreeBooks, loadNewBooks and loadAllBooks during
     * onCreate. The !! calls in onCreate and onDestroy depend on those loaders having run first.
     */
    private var mAdapterFree: FirebaseRecyclerAdapter<*, *>? = null
    private var mAdapterNew: FirebaseRecyclerAdapter<*, *>? = null
    private var mAdapterAll: FirebaseRecyclerAdapter<*, *>? = null
    /**
     * Holds the reference and listener pair created by checkSubscription, so onDestroy can detach
     * exactly the listener that was added to that reference.
     */
    private var subscriptionRef: DatabaseReference? = null
    private var subscriptionListener: ValueEventListener? = null
    /**
     * Assigned in setupBillingClient, which runs in onCreate. launchPurchaseFlow, querySkuDetails
     * and handlePurchase read it, and reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // This same ANDROID_ID string is the child key under Users for Name, Subscription and
        // LastUsed.
        Log.d(TAG, "Android ID: ${getAndroidID()}")

        // Loader Animation Setup
        findViewById<MotionLayout>(R.id.layoutMainLoader).visibility = View.VISIBLE

        // Get User’s Name
        val database = Firebase.database
        // Reads the name a single time, not live. If the Name node is missing, getValue returns
        // null, and the string template below renders it as the text null.
        val nameRef = database.getReference("Users").child(getAndroidID()).child("Name")
        nameRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val name = dataSnapshot.getValue<String>()
                Log.d(TAG, "User’s name is $name")
                val txtHi = findViewById<TextView>(R.id.txtHi)
                txtHi.text = "Hi, $name!"
            }
            override fun onCancelled(databaseError: DatabaseError) {
                Log.d(TAG, "Failed to read value", databaseError.toException())
            }
        })

        // Greeting Label
        val cal = Calendar.getInstance()
        // HOUR_OF_DAY runs from 0 to 23 in the device's default time zone. For example, 9 gives
        // Good Morning, 14 gives Good Afternoon, and 16 or later falls to Good Evening.
        val greetingHour = cal[Calendar.HOUR_OF_DAY]
        when (greetingHour) {
            in 0..11 -> findViewById<TextView>(R.id.txtGreeting).text = "Good Morning"
            in 12..15 -> findViewById<TextView>(R.id.txtGreeting).text = "Good Afternoon"
            else -> findViewById<TextView>(R.id.txtGreeting).text = "Good Evening"
        }

        // Pull Books
        loadFreeBooks()
        // These three calls must run before the startListening calls below, because they are what
        // assign the adapters. Without them the !! would throw a NullPointerException.
        loadNewBooks()
        loadAllBooks()
        // startListening attaches each adapter to its query so the rows fill and update as data
        // changes. Each call is paired with a stopListening call in onDestroy.
        mAdapterFree!!.startListening()
        mAdapterNew!!.startListening()
        mAdapterAll!!.startListening()

        // Check for Subscription
        checkSubscription()

        // Get GeoIP location
        getGeoLocation()

        // Billing Services
        setupBillingClient()

        // Overflow Menu Listener
        findViewById<MaterialCardView>(R.id.btnMore).setOnClickListener {
            // The popup is anchored to the tapped card and aligned to its end edge.
            // onMenuItemClick returns whether the item was handled, and that value is returned to
            // the menu.
            val popupMenu: PopupMenu = PopupMenu(this, it, Gravity.END)
            popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                onMenuItemClick(menuItem)
            }
            popupMenu.inflate(R.menu.overflow)
            popupMenu.show()
        }

        // Start Trial Listener
        findViewById<MaterialCardView>(R.id.btnStartFreeTrial).setOnClickListener {
            // The billing client was built earlier in onCreate. If the connection has not finished
            // yet, the feature check inside launchPurchaseFlow may not return OK, and the
            // unsupported toast is shown instead.
            launchPurchaseFlow()
        }

        // View All Listener
        findViewById<MaterialCardView>(R.id.btnViewAll).setOnClickListener {
            // The first animation plays on the incoming activity and the second on this one as it
            // goes to the background.
            startActivity(Intent(this, AllBooksActivity::class.java))
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_to_dark)
        }

        // Last Used
        val lastUsed = database.getReference("Users").child(getAndroidID()).child("LastUsed")
        // Overwrites LastUsed on every onCreate with the formatted string from getDateTime, so
        // only the latest launch time is kept.
        lastUsed.setValue(getDateTime())

        // Get Device Token
        if (checkGooglePlayServices()) {
            // Runs only when Play Services is available. The token is only logged here and is not
            // stored or sent anywhere by this code.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                } else {
                    val token = task.result
                    Log.d(TAG, "Device Token: $token")
                }
            })
        } else {
            Log.w(TAG, "Device doesn’t have Google Play Services")
        }

        // Notification Channel Setup
        val channelID = getString(R.string.default_notification_channel_id)
        val channelName = getString(R.string.channel_name)
        // createChannel builds its channel with the fixed id new_books and reads channel_name
        // again itself, so these two values are passed in but do not shape the channel.
        createChannel(channelID, channelName)

        // Background Notifications
        val bundle = intent.extras
        // Extras exist only when the launching intent carried them. The text value is logged and
        // not otherwise used, and it is null when that key is absent.
        if (bundle != null) {
            val payload = bundle.getString("text")
            Log.d(TAG, "Background Payload: $payload")
        }
    }

    // Get Android ID
    @SuppressLint("HardwareIds")
    private fun getAndroidID(): String {
        // The returned string keys every per-user database path. On Android 8 and later this value
        // is scoped to the app signing key, the user and the device, so two devices never share
        // user records. The lint warning about hardware identifiers is suppressed on this method.
        return Settings.Secure.getString(this.contentResolver,
            Settings.Secure.ANDROID_ID)
    }

    // Setup Recycler View for Free Books
    private fun loadFreeBooks() {

        val dbRef = Firebase.database
        // Realtime Database matches values by type, so only books whose free child is the string
        // yes are included. A boolean true or a differently cased string does not match.
        val ref = dbRef.getReference("Books").orderByChild("free").equalTo("yes")
        val options = FirebaseRecyclerOptions.Builder<Book>()
            .setQuery(ref, Book::class.java)
            .build()

        // The adapter maps each matching snapshot to a Book and keeps its own ordered snapshot
        // list. getItem(position) in the click handler reads from that list.
        mAdapterFree = object : FirebaseRecyclerAdapter<Book, BookHolder>(options) {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookHolder {
                // attachToRoot is false because the RecyclerView adds the view itself. card_small
                // rows bind only the cover image.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.card_small, parent, false)
                return BookHolder(view)
            }

            override fun onBindViewHolder(holder: BookHolder, position: Int, model: Book) {

                // Glide is tied to this activity, so pending image loads are cancelled when the
                // activity is destroyed.
                Glide.with(this@MainActivity).load(model.cover).transition(
                    DrawableTransitionOptions.withCrossFade()).into(holder.imgCover)

                holder.itemView.setOnClickListener {
                    // The position is read again at click time rather than reusing the bind-time
                    // position, because items can move after binding. NO_POSITION means the holder
                    // is no longer bound to an adapter item, so the click is ignored.
                    val position = holder.bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                    // Send book attributes to the activity
                    val cover: String? = getItem(position).cover
                    val bookTitle: String? = getItem(position).bookTitle
                    val author: String? = getItem(position).author
                    val genreIcon: String? = getItem(position).genreIcon
                    val genre: String? = getItem(position).genre
                    val releaseYear: String? = getItem(position).releaseYear
                    val releaseDate: String? = getItem(position).releaseDate
                    val intro: String? = getItem(position).intro
                    val description: String? = getItem(position).description
                    val buyLink: String? = getItem(position).buyLink

                    // Start book intro
                    val i = Intent(this@MainActivity, BookIntroActivity::class.java)
                    // The string keys below are the contract with BookIntroActivity. Fields that
                    // are null on the Book are put as null extras, so the receiver reads null for
                    // them.
                    i.putExtra("cover", cover)
                    i.putExtra("bookTitle", bookTitle)
                    i.putExtra("author", author)
                    i.putExtra("genreIcon", genreIcon)
                    i.putExtra("genre", genre)
                    i.putExtra("releaseYear", releaseYear)
                    i.putExtra("releaseDate", releaseDate)
                    i.putExtra("intro", intro)
                    i.putExtra("description", description)
                    i.putExtra("buyLink", buyLink)
                    // Only the free row adds free=yes. The other two rows omit it, so for their
                    // books the receiver reads null for this key.
                    i.putExtra("free", "yes")
                    startActivity(i)
                    // slide_in_from_bottom plays on the book screen and fade_to_dark on this one.
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                }
            }
        }

        val recyclerViewFree: RecyclerView = findViewById(R.id.recyclerViewFree)
        recyclerViewFree.adapter = mAdapterFree
        // The layout manager is horizontal and not reversed, so the first query result sits at the
        // left edge.
        val recyclerLayoutManagerFree = LinearLayoutManager(
            applicationContext,
            LinearLayoutManager.HORIZONTAL, false
        )
        recyclerViewFree.layoutManager = recyclerLayoutManagerFree
    }

    // Setup Recycler View for New Releases
    private fun loadNewBooks() {

        val dbRef = Firebase.database
        // Same pattern as the free row, filtered on the string yes under the new child.
        val ref = dbRef.getReference("Books").orderByChild("new").equalTo("yes")
        val options = FirebaseRecyclerOptions.Builder<Book>()
            .setQuery(ref, Book::class.java)
            .build()

        mAdapterNew = object : FirebaseRecyclerAdapter<Book, BookHolder>(options) {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookHolder {
                // Uses the medium card. Unlike the free row, binding here also fills txtAuthor.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.card_medium, parent, false)
                return BookHolder(view)
            }

            override fun onBindViewHolder(holder: BookHolder, position: Int, model: Book) {

                // Book Cover Picture
                Glide.with(this@MainActivity).load(model.cover).transition(
                    DrawableTransitionOptions.withCrossFade()).into(holder.imgCover)

                // Author name
                holder.txtAuthor.text = model.author

                holder.itemView.setOnClickListener {
                    val position = holder.bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                    // Send book attributes to the activity
                    val cover: String? = getItem(position).cover
                    val bookTitle: String? = getItem(position).bookTitle
                    val author: String? = getItem(position).author
                    val genreIcon: String? = getItem(position).genreIcon
                    val genre: String? = getItem(position).genre
                    val releaseYear: String? = getItem(position).releaseYear
                    val releaseDate: String? = getItem(position).releaseDate
                    val intro: String? = getItem(position).intro
                    val description: String? = getItem(position).description
                    val buyLink: String? = getItem(position).buyLink

                    // Start book intro
                    val i = Intent(this@MainActivity, BookIntroActivity::class.java)
                    i.putExtra("cover", cover)
                    i.putExtra("bookTitle", bookTitle)
                    i.putExtra("author", author)
                    i.putExtra("genreIcon", genreIcon)
                    i.putExtra("genre", genre)
                    i.putExtra("releaseYear", releaseYear)
                    i.putExtra("releaseDate", releaseDate)
                    i.putExtra("intro", intro)
                    i.putExtra("description", description)
                    i.putExtra("buyLink", buyLink)
                    // No free extra is added, so BookIntroActivity receives null for that key from
                    // this row.
                    startActivity(i)
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                }
            }
        }

        val recyclerViewNew: RecyclerView = findViewById(R.id.recyclerViewNew)
        recyclerViewNew.adapter = mAdapterNew
        val recyclerLayoutManagerNew = LinearLayoutManager(
            applicationContext,
            LinearLayoutManager.HORIZONTAL, false
        )
        recyclerViewNew.layoutManager = recyclerLayoutManagerNew
    }

    // Setup Recycler View for Latest Releases
    private fun loadAllBooks() {

        val dbRef = Firebase.database
        // This row is filtered on the latest child, even though its adapter and RecyclerView carry
        // the All name.
        val ref = dbRef.getReference("Books").orderByChild("latest").equalTo("yes")
        val options = FirebaseRecyclerOptions.Builder<Book>()
            .setQuery(ref, Book::class.java)
            .build()

        mAdapterAll = object : FirebaseRecyclerAdapter<Book, BookHolder>(options) {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.card_medium, parent, false)
                // The loader is hidden only when this row creates its first view holder. If the
                // latest query returns no children, this never runs and the loader stays over the
                // screen. Later holder creations restart the same transition and fade, which
                // change nothing once alpha is already 0.
                findViewById<MotionLayout>(R.id.layoutMainLoader).transitionToEnd()
                // With one value, ofFloat animates from the current alpha to 0: it waits 500 ms,
                // then fades over 500 ms, so the loader is transparent about one second after the
                // first card is created. Its visibility stays VISIBLE throughout.
                ObjectAnimator.ofFloat(findViewById<MotionLayout>(R.id.layoutMainLoader), "alpha", 0f).apply {
                    duration = 500
                    startDelay = 500
                    start()
                }
                return BookHolder(view)
            }

            override fun onBindViewHolder(holder: BookHolder, position: Int, model: Book) {

                // Book Cover Picture
                Glide.with(this@MainActivity).load(model.cover).transition(
                    DrawableTransitionOptions.withCrossFade()).into(holder.imgCover)

                // Author name
                holder.txtAuthor.text = model.author

                holder.itemView.setOnClickListener {
                    val position = holder.bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                    // Send book attributes to the activity
                    val cover: String? = getItem(position).cover
                    val bookTitle: String? = getItem(position).bookTitle
                    val author: String? = getItem(position).author
                    val genreIcon: String? = getItem(position).genreIcon
                    val genre: String? = getItem(position).genre
                    val releaseYear: String? = getItem(position).releaseYear
                    val releaseDate: String? = getItem(position).releaseDate
                    val intro: String? = getItem(position).intro
                    val description: String? = getItem(position).description
                    val buyLink: String? = getItem(position).buyLink

                    // Start book intro
                    val i = Intent(this@MainActivity, BookIntroActivity::class.java)
                    i.putExtra("cover", cover)
                    i.putExtra("bookTitle", bookTitle)
                    i.putExtra("author", author)
                    i.putExtra("genreIcon", genreIcon)
                    i.putExtra("genre", genre)
                    i.putExtra("releaseYear", releaseYear)
                    i.putExtra("releaseDate", releaseDate)
                    i.putExtra("intro", intro)
                    i.putExtra("description", description)
                    i.putExtra("buyLink", buyLink)
                    startActivity(i)
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                }
            }
        }

        val recyclerViewLatest: RecyclerView = findViewById(R.id.recyclerViewAll)
        recyclerViewLatest.adapter = mAdapterAll
        val recyclerLayoutManagerLatest = LinearLayoutManager(
            applicationContext,
            LinearLayoutManager.HORIZONTAL, false
        )
        recyclerViewLatest.layoutManager = recyclerLayoutManagerLatest
    }

    // Hide Free Titles & Subscription Panel if User has One
    private fun checkSubscription() {
        val dbRef = Firebase.database
        // The reference is stored so onDestroy can remove this persistent listener. Unlike a
        // single read, this listener runs again on every change, including the yes written by
        // handlePurchase.
        val ref = dbRef.getReference("Users").child(getAndroidID()).child("Subscription")
        subscriptionRef = ref
        subscriptionListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // There are three outcomes. yes hides the free label, the free row and the
                // subscribe panel. no, or a missing node, shows all three. Any other value, such
                // as a boolean true or the string Yes, matches no branch and leaves visibility as
                // it was.
                if (dataSnapshot.value != null) {
                    if (dataSnapshot.value == "yes") {
                        Log.d(TAG, "This user has a subscription")
                        findViewById<TextView>(R.id.txtFreeToRead).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.recyclerViewFree).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.panelSubscribe).visibility = View.GONE
                    } else if (dataSnapshot.value == "no") {
                        Log.d(TAG, "This user does not have a subscription")
                        findViewById<TextView>(R.id.txtFreeToRead).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerViewFree).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.panelSubscribe).visibility = View.VISIBLE
                    }
                } else {
                    Log.d(TAG, "Subscription parameter does not exist for this user")
                    findViewById<TextView>(R.id.txtFreeToRead).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerViewFree).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.panelSubscribe).visibility = View.VISIBLE
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
                Log.d(TAG, "Failed to read value", databaseError.toException())
            }
        })
    }

    // Get GeoIP Locations
    private fun getGeoLocation() {
        // A new queue is created per call. The finished listener stops it after its single
        // request, so the queue does not stay running.
        val queue = Volley.newRequestQueue(this)
        queue.addRequestFinishedListener<Any> { queue.stop() }
        val url = "http://ip-api.com/json/"
        val json: JsonObjectRequest = object: JsonObjectRequest(
            Request.Method.GET, url, null,
            Response.Listener { response ->
                try {
                    val status = response.getString("status")
                    // Any status other than success leaves Constants unchanged. A missing key
                    // throws JSONException partway through: fields assigned before that key keep
                    // their new values, later ones keep their old values, and the exception is
                    // caught without logging.
                    if (status == "success") {
                        Constants.QUERY = response.getString("query")
                        Constants.COUNTRY = response.getString("country")
                        Constants.REGION_NAME = response.getString("regionName")
                        Constants.CITY = response.getString("city")
                        Constants.ZIP = response.getString("zip")
                        // getDouble also accepts a numeric string, but throws if the value cannot
                        // be read as a number.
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
                } catch (e: JSONException) {
                }},
            Response.ErrorListener {
                Log.d(TAG, "Failed to fetch data.")
            }) {
            // The same User-agent header is sent with every request, replacing Volley's default
            // header set for this request.
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["User-agent"] = "java-ipapi-client"
                return headers
            }
        }
        queue.add(json)
    }

    // Setup Google IAB
    private fun setupBillingClient() {
        // The library requires enablePendingPurchases before build so that pending purchases can
        // be reported. setListener(this) routes every purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // The connection is asynchronous, so onCreate continues before setup finishes. A
        // disconnect is only logged here.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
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
     * Runs once the billing setup reports OK. The query result is checked, but no details are
     * kept, so launchPurchaseFlow repeats the same query itself before launching.
     */
    fun querySkuDetails() {
        Log.d(TAG, "querySkuDetails")
        val skuList: MutableList<String> = ArrayList()
        skuList.add("quickreads_business_subscription_7_day_trial")
        val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        // isFeatureSupported tells whether the installed Play Store supports subscriptions. Any
        // code other than OK, including a client that is not connected yet, leads to the toast.
        val responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(
                params.build()
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null
                ) {
                    if (skuDetailsList.isEmpty()) {
                    } else {
                    }
                }
            }
        } else {
            Toast.makeText(
                applicationContext,
                "Sorry, Subscription not Supported. Please Update Play Store",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Queries the single trial SKU again and opens the purchase sheet for it. The result arrives
     * later in onPurchasesUpdated, not as a return value.
     */
    private fun launchPurchaseFlow() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add("quickreads_business_subscription_7_day_trial")
        val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        val responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.querySkuDetailsAsync(
                params.build()
            ) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null
                ) {
                    // Only one SKU is requested, so index 0 is that SKU's details. If the list is
                    // empty, for example when the SKU is unknown to Play, nothing happens and no
                    // message is shown.
                    if (skuDetailsList.isNotEmpty()) {
                        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                        // Inside this lambda, this still refers to the activity, because the
                        // lambda has no receiver of its own. launchBillingFlow needs the activity
                        // to show the purchase sheet.
                        billingClient.launchBillingFlow(this, billingFlowParams)
                    }
                }
            }
        } else {
            Toast.makeText(
                applicationContext,
                "Sorry, Subscription not Supported. Please Update Play Store",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Google IAB
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // OK with a non-null list hands each purchase to handlePurchase. USER_CANCELED is logged.
        // Every other code, such as ITEM_ALREADY_OWNED, is logged with its number and changes
        // nothing.
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(
                    purchase
                )
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "User cancelled the purchase flow")
        } else {
            Log.i(TAG, "onPurchaseUpdated error: $responseCode")
        }
    }

    // Purchase Confirmation Status
    private fun handlePurchase(purchase: Purchase) {
        // All the work happens only for a PURCHASED purchase that is not yet acknowledged. An
        // already acknowledged purchase does nothing: no database write and no finish. PENDING
        // shows a toast, and any other state is ignored.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // Google Play refunds purchases that are not acknowledged within three days. The
                // response goes to onAcknowledgePurchaseResponse, and the steps below run without
                // waiting for it.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)

                // Send Email Notification on Successful Payment
                val dbRef = Firebase.database
                // The name is read again instead of reusing the greeting value. The email is sent
                // only when the node exists and both name and deviceName are non-null.
                val refGetUserName = dbRef.getReference("Users").child(getAndroidID()).child("Name")
                refGetUserName.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val name = dataSnapshot.getValue<String>()
                        if (dataSnapshot.value != null) {
                            Log.d(TAG, "User’s name is $name")
                            // These Constants values are whatever getGeoLocation last stored. If
                            // that lookup has not finished or did not succeed, the fields still
                            // hold the values they had before.
                            val country: String = Constants.COUNTRY // COUNTRY
                            val city: String = Constants.CITY // CITY
                            val regionName: String = Constants.REGION_NAME // REGION NAME
                            val zip: String = Constants.ZIP // ZIP CODE
                            val timeZone: String = Constants.TIMEZONE // TIMEZONE
                            val androidID = getAndroidID() // ANDROID ID
                            val deviceName = getDeviceName() // DEVICE NAME
                            val os = "Android ${Build.VERSION.RELEASE}" // OS
                            val ip: String = Constants.QUERY // IP
                            val isp: String = Constants.ISP // ISP
                            if (deviceName != null) {
                                if (name != null) {
                                    // Named arguments keep the twelve string parameters matched to
                                    // the right fields. shootPaymentEmail sends them as form
                                    // fields in a POST request.
                                    shootPaymentEmail(name = name, country = country,
                                        appVersion = BuildConfig.VERSION_NAME, city = city,
                                        region = regionName, zip = zip, timezone = timeZone, deviceID = androidID,
                                        deviceName = deviceName, osVersion = os, ip = ip, isp = isp)
                                }
                                Log.d(TAG, "Payment email sent successfully")
                            }
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.d(TAG, "Failed to read value", databaseError.toException())
                    }
                })

                // Update Subscription Status in Database
                val ref = dbRef.getReference("Users").child(getAndroidID()).child("Subscription")
                // The write happens only inside onDataChange, so it needs a successful read first;
                // if the read is cancelled, nothing is written. Once written, the listener from
                // checkSubscription sees yes and hides the subscribe panel.
                ref.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        ref.setValue("yes")
                    }
                    override fun onCancelled(databaseError: DatabaseError) {
                        Log.d(TAG, "Failed to read value", databaseError.toException())
                    }
                })

                // Animate Quit
                Timer("SettingUp", false).schedule(1000) {
                    finish()
                    overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Toast.makeText(
                applicationContext, "Purchase is pending, please complete transaction", Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
    }

    // Device manufacturer and model
    fun getDeviceName(): String? {
        // The check is case-sensitive. For example, manufacturer Maker with model Maker Z1 returns
        // Maker Z1, while model Z1 returns Maker Z1 by adding the prefix.
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    private fun shootPaymentEmail(name: String, country: String, appVersion: String,
                                  city: String, region: String, zip: String, timezone: String,
                                  deviceID: String, deviceName: String, osVersion: String, ip: String, isp: String) {
        // Uses the same one-request queue pattern as getGeoLocation, stopping the queue once the
        // request finishes.
        val queue = Volley.newRequestQueue(this)
        queue.addRequestFinishedListener<Any> { queue.stop() }
        val url = "https://mail-relay.example/quickreads-business/new_subscription.php"
        val request: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener { response ->
            },
            Response.ErrorListener {
                Log.d(TAG, "Error shooting our email")
            }
        ) {
            // Declares the body as URL-encoded form data. StringRequest builds that body from the
            // map returned by getParams, using UTF-8 by default.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
            // The map holds twelve keys, one for each parameter. Every value is already non-null,
            // because the parameter types are String.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["name"] = name // USER NAME
                params["country"] = country // COUNTRY
                params["appVersion"] = appVersion // QUICKREADS APP VERSION
                params["city"] = city // CITY
                params["region"] = region // REGION NAME
                params["zip"] = zip // ZIP CODE
                params["timezone"] = timezone // TIMEZONE
                params["deviceID"] = deviceID // ANDROID ID
                params["deviceName"] = deviceName // DEVICE NAME
                params["osVersion"] = osVersion // OS
                params["ip"] = ip // IP
                params["isp"] = isp // ISP
                return params
            }
        }
        queue.add(request)
    }

    // Overflow Menu Actions
    private fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns true for the two handled items and false for any other item. Each handled item
        // schedules its action on a new Timer thread that runs 300 ms later, so the method returns
        // before the action starts.
        return when (item.itemId) {
            R.id.menuAbout -> {
                Timer("SettingUp", false).schedule(300) {
                    startActivity(Intent(this@MainActivity, AboutActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_to_dark)
                }
                true
            }
            R.id.menuRateUs -> {
                Timer("SettingUp", false).schedule(300) {
                    // An ACTION_VIEW intent on the store URL opens whichever app handles it. If no
                    // app on the device can handle it, startActivity throws
                    // ActivityNotFoundException on the Timer thread.
                    val i = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.lanrotix.quickreads.business"))
                    startActivity(i)
                }
                true
            }
            else -> false
        }
    }

    // Get Date & Time in the Asia/Calcutta timezone
    fun getDateTime(): String? {
        // Only the formatter's time zone affects the output, because calendar.time is an absolute
        // instant; the calendar's zone is used just as the source to copy from. The pattern gives
        // a two-digit day, the short month name in the default locale, the year, an unpadded
        // 12-hour hour, minutes and an AM or PM marker.
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Calcutta")
        val sdf = SimpleDateFormat("dd MMM yyyy, h:mm a")
        sdf.timeZone = calendar.timeZone
        return sdf.format(calendar.time)
    }

    // Check Google Play Services
    private fun checkGooglePlayServices(): Boolean {
        val status: Int = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        return if (status != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Error")
            false
        } else {
            Log.d(TAG, "Google Play Services are enabled")
            true
        }
    }

    // Create Notification Channel
    private fun createChannel(mChannelID: String, mChannelName: String) {
        // Notification channels exist only on API 26 and later, so on earlier versions this does
        // nothing. Calling createNotificationChannel again with the existing new_books id does not
        // replace the channel's importance or its light and vibration settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.channel_name)
            val channel = NotificationChannel("new_books", channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = Color.BLUE
            channel.enableVibration(true)
            channel.description = getString(R.string.channel_description)
            val notificationManager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    // FCM Foreground Push Notifications
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Receives local broadcasts with the MyData action, which onStart registers, and only logs
        // their message extra. b is null when the intent carries no extras.
        override fun onReceive(context: Context, intent: Intent) {
            val b = intent.extras
            Log.d(TAG, "Data: ${b?.getString("message")}")
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with the unregister call in onStop. Broadcasts sent while the
        // activity is stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            messageReceiver,
            IntentFilter("MyData")
        )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            messageReceiver
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapters were assigned in onCreate, so the !! succeeds on this path. Stopping them
        // detaches their query listeners.
        mAdapterFree!!.stopListening()
        mAdapterNew!!.stopListening()
        mAdapterAll!!.stopListening()
        // Both the listener and the reference are nullable, so nothing is removed if
        // checkSubscription never stored them.
        subscriptionListener?.let { subscriptionRef?.removeEventListener(it) }
    }

    companion object {
        private const val TAG: String = "Main"
    }
}
