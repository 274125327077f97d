/*
 * Lists every child of the "Books" database node in a two-column grid of cards, each showing a
 * cover loaded with Glide and the author. A loader overlay is shown at start and fades out once
 * the adapter creates its first card. The adapter is built in loadBooks, starts listening in
 * onCreate and stops in onDestroy, so loadBooks must run before startListening. Tapping a card
 * copies the book's fields into extras and opens BookIntroActivity.
 */
package com.lanrotix.quickreads.business

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.google.android.material.card.MaterialCardView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.lanrotix.quickreads.Book

class AllBooksActivity : AppCompatActivity() {

    /**
     * Null until loadBooks assigns it; star projections suffice because only startListening and
     * stopListening are called through this field.
     */
    private var mAdapter: FirebaseRecyclerAdapter<*, *>? = null

    companion object {
        private const val TAG = "AllBooks"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_books)

        // The ID is only written to the debug log and not used anywhere else.
        val androidId = getAndroidID()
        Log.d(TAG, "Android ID: $androidId")

        /** LOADING SCREEN */
        val layoutAllBooksLoader = findViewById<ConstraintLayout>(R.id.layoutAllBooksLoader)
        // The overlay stays visible until the first card is created; if the node has no children
        // no card is made and the overlay stays.
        layoutAllBooksLoader.visibility = View.VISIBLE

        loadBooks()

        // Dereferences the adapter, so it must come after loadBooks; listening then lasts from
        // onCreate until onDestroy.
        mAdapter!!.startListening()

        /** CLOSE ALL BOOKS ACTIVITY */
        val btnBack = findViewById<MaterialCardView>(R.id.btnBack)
        btnBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun getAndroidID(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /** FETCH BOOKS FROM FIREBASE DATABASE */
    private fun loadBooks() {
        // The query covers the whole node, and FirebaseUI turns each child snapshot into a Book
        // through the class mapping.
        val ref = Firebase.database.getReference("Books")
        val options =
            FirebaseRecyclerOptions.Builder<Book>().setQuery(ref, Book::class.java).build()

        mAdapter = object : FirebaseRecyclerAdapter<Book, BookHolder>(options) {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookHolder {
                // attachToRoot is false because RecyclerView adds the card to the grid itself.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_large, parent, false)
                val layoutAllBooksLoader =
                    findViewById<ConstraintLayout>(R.id.layoutAllBooksLoader)
                // A fade animator starts for every card created; it animates alpha from its
                // current value to 0, so after the first fade later ones change nothing visible.
                val fade =
                    ObjectAnimator.ofFloat(layoutAllBooksLoader, "alpha", 0.0f).apply {
                        // A 500 ms delay plus a 500 ms fade means the overlay is gone about one
                        // second after the first card is created.
                        duration = 500L
                        startDelay = 500L
                    }
                fade.start()
                return BookHolder(view)
            }

            /** BIND BOOK COVER AND AUTHOR TO THE CARD */
            override fun onBindViewHolder(
                holder: BookHolder,
                position: Int,
                model: Book
            ) {
                // Glide is bound to the activity's lifecycle, and the cover cross-fades in once it
                // has loaded.
                Glide.with(this@AllBooksActivity)
                    .load(model.cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imgCover)

                holder.txtAuthor.text = model.author

                holder.itemView.setOnClickListener {
                    // The holder's position now, not at bind time, so a changed list opens the tapped book.
                    val position = holder.bindingAdapterPosition
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Each field is read from the model at the tapped position at tap time, so the
                    // extras reflect the current database data.
                    val cover = getItem(position).cover
                    val bookTitle = getItem(position).bookTitle
                    val author = getItem(position).author
                    val genreIcon = getItem(position).genreIcon
                    val genre = getItem(position).genre
                    val releaseYear = getItem(position).releaseYear
                    val releaseDate = getItem(position).releaseDate
                    val intro = getItem(position).intro
                    val description = getItem(position).description
                    val buyLink = getItem(position).buyLink
                    // The extra keys are the contract with the receiving screen; renaming one here
                    // needs the same change where it is read.
                    val intent = Intent(this@AllBooksActivity, BookIntroActivity::class.java).apply {
                        putExtra("cover", cover)
                        putExtra("bookTitle", bookTitle)
                        putExtra("author", author)
                        putExtra("genreIcon", genreIcon)
                        putExtra("genre", genre)
                        putExtra("releaseYear", releaseYear)
                        putExtra("releaseDate", releaseDate)
                        putExtra("intro", intro)
                        putExtra("description", description)
                        putExtra("buyLink", buyLink)
                    }
                    startActivity(intent)
                    // Runs right after startActivity, so the new screen slides up from the bottom
                    // while this one fades darker.
                    overridePendingTransition(
                        R.anim.slide_in_from_bottom,
                        R.anim.fade_to_dark
                    )
                }
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewAll)
        recyclerView.adapter = mAdapter
        val columns = 2
        // Two columns scrolling vertically, not reversed, so books fill the grid left to right,
        // row by row.
        val layoutManager = GridLayoutManager(applicationContext, columns, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the database listener the adapter has held since onCreate.
        mAdapter!!.stopListening()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_to_light, R.anim.slide_out_to_right)
    }
}
