/*
 * Shows a book's intro screen from values passed in the launching intent, and only lets the user
 * start reading if the book is free or a subscription flag is set. On create it attaches a live
 * Firebase listener to Users/<device id>/Subscription, which copies "yes" or "no" into this
 * activity's private preferences as isPurchased. It also stamps Users/<device id>/LastUsed with
 * the current time. The Start Reading button reads that flag, so it sees whatever the listener
 * last stored, which may come from an earlier visit. The reference and listener are kept in fields
 * so onDestroy can detach them.
 */
package com.lanrotix.quickreads.business

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.android.synthetic.main.activity_book_intro.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class BookIntroActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "BookIntro"
    }
    /**
     * Held together with the listener so onDestroy can detach it; both stay null until
     * checkSubscription runs.
     */
    private var subscriptionRef: DatabaseReference? = null
    private var subscriptionListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_intro)

        Log.d(TAG, "Android ID: " + getAndroidID())
        // Registered before the views are filled; its first callback arrives asynchronously, so
        // isPurchased may not yet match the server when the screen appears.
        checkSubscription()

        // Any of these extras may be null if the caller left it out; the matching text view then
        // shows nothing.
        val cover = intent.getStringExtra("cover")
        val bookTitle = intent.getStringExtra("bookTitle")
        val author = intent.getStringExtra("author")
        val genreIcon = intent.getStringExtra("genreIcon")
        val genre = intent.getStringExtra("genre")
        val releaseYear = intent.getStringExtra("releaseYear")
        val releaseDate = intent.getStringExtra("releaseDate")
        val intro = intent.getStringExtra("intro")
        val description = intent.getStringExtra("description")
        val buyLink = intent.getStringExtra("buyLink")
        val free = intent.getStringExtra("free")

        Glide.with(this)
            .load(cover)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imgCover)

        txtBookTitle.text = bookTitle
        txtAuthor2.text = author

        Glide.with(this)
            .load(genreIcon)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imgGenreIcon)

        txtGenre.text = genre
        txtReleaseYear.text = releaseYear
        txtReleaseDate.text = releaseDate
        txtIntro.text = intro
        txtDescription2.text = description

        // Routed through onBackPressed so closing uses the same exit animation as the system back
        // key.
        btnClose.setOnClickListener {
            onBackPressed()
        }

        btnShare.setOnClickListener {
            val mimeType = "text/plain"
            val title = "Hi, I’m reading ‘${bookTitle}’ by $author on QuickReads. Join me in reading book summaries from the worlds’s best top-selling authors: https://play.google.com/store/apps/details?id=com.example.summaries"

            val shareIntent =
                ShareCompat.IntentBuilder.from(this).setType(mimeType).setText(title).intent

            // Skips the share if no app handles text/plain, where startActivity would throw.
            if (shareIntent.resolveActivity(packageManager) != null) {
                startActivity(shareIntent)
            }
        }

        btnStartReading.setOnClickListener {
            // These are activity-private preferences, the same file checkSubscription writes, so
            // both sides use the key isPurchased.
            val sharedPref = getPreferences(Context.MODE_PRIVATE)
            val isPurchased = sharedPref.getBoolean("isPurchased", false)

            // A missing free extra counts as not free; for example, free null with isPurchased
            // false opens the upsell screen.
            if (free == "yes" || isPurchased) {
                Log.d(TAG, "isFree: $free")
                val intent = Intent(this, BookActivity::class.java)
                intent.putExtra("bookTitle", bookTitle)
                intent.putExtra("author", author)
                intent.putExtra("description", description)
                intent.putExtra("buyLink", buyLink)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                // Finished so that going back from the reader skips this intro; the upsell branch
                // keeps it on the stack instead.
                finish()
            } else {
                val intent = Intent(this, ReadWithoutLimitsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
            }
        }

        val database = Firebase.database
        val users = database.getReference("Users")

        val androidId = getAndroidID()
        val lastUsed = users.child(androidId).child("LastUsed")
        // Overwritten on every launch with the formatted string from getDateTime, not a numeric
        // timestamp.
        lastUsed.setValue(getDateTime())
    }

    private fun getAndroidID(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Only the exact string values yes and no change the stored flag; any other value, or a
     * missing node, leaves the previous isPurchased untouched.
     */
    private fun checkSubscription() {
        val database = Firebase.database
        val users = database.getReference("Users")
        val androidId = getAndroidID()
        val subscription = users.child(androidId).child("Subscription")

        subscriptionRef = subscription
        subscriptionListener = subscription.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                val value = dataSnapshot.value
                if (value != null) {
                    if (dataSnapshot.value == "yes") {
                        Log.d(TAG, "This user has a subscription")
                        val sharedPref =
                            getPreferences(Context.MODE_PRIVATE) ?: return

                        with(sharedPref.edit()) {
                            putBoolean("isPurchased", true)
                            apply()
                        }

                        // Read back only to log the value just written; apply updates the
                        // in-memory preferences at once, so this read sees the new value.
                        val purchase = getPreferences(Context.MODE_PRIVATE) ?: return
                        val isPurchased = purchase.getBoolean("isPurchased", false)
                        Log.d(TAG, "Purchase = $isPurchased")
                    } else if (dataSnapshot.value == "no") {
                        Log.d(TAG, "This user does not have a subscription")
                        val sharedPref =
                            getPreferences(Context.MODE_PRIVATE) ?: return

                        with(sharedPref.edit()) {
                            putBoolean("isPurchased", false)
                            apply()
                        }

                        val purchase = getPreferences(Context.MODE_PRIVATE) ?: return
                        val isPurchased = purchase.getBoolean("isPurchased", false)
                        Log.d(TAG, "Purchase = $isPurchased")
                    }
                } else {
                    Log.d(TAG, "Subscription parameter does not exist for this user")
                }

            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.d(TAG, "Failed to read value", error.toException())
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // addValueEventListener returned this same listener object, so removing it here stops
        // callbacks into a destroyed activity.
        subscriptionListener?.let { subscriptionRef?.removeEventListener(it) }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Must come after super so these animations replace the finishing transition.
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_bottom)
    }

    /**
     * Formats the current instant in the Asia/Calcutta zone as day, short month, four-digit year
     * and 12-hour time with an AM/PM marker; month names and the marker follow the default locale.
     */
    fun getDateTime(): String {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Calcutta")
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy, h:mm a")
        simpleDateFormat.timeZone = calendar.timeZone
        val date = calendar.time
        return simpleDateFormat.format(date)
    }
}
