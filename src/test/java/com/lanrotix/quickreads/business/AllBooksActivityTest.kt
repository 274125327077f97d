/*
 * Opens the all-books screen on the seeded database. It checks that four books sit in a two-column
 * grid and that the loader fades out. It also checks that tapping a card starts the intro with
 * that book's extras, and that back finishes the screen.
 */
package com.lanrotix.quickreads.business

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AllBooksActivityTest {

    @Before
    fun setUp() = Home.seed()

    @Test
    fun gridShowsEveryBookFadesLoaderAndOpensIntro() {
        val all = Robolectric.buildActivity(AllBooksActivity::class.java).setup().get()
        val grid = all.findViewById<RecyclerView>(R.id.recyclerViewAll)
        // The test polls the adapter because rows come in through the database on the main looper,
        // not during setup.
        assertTrue(Home.idleUntil { grid.adapter!!.itemCount == 4 })
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // The card at position 2 must belong to Anna Lind's "Leading Quietly", which the click
        // below opens.
        val holder = grid.findViewHolderForAdapterPosition(2) as BookHolder
        assertEquals("Anna Lind", holder.txtAuthor.text)
        // Two seconds of main-looper time must bring the loader's alpha to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0f, all.findViewById<View>(R.id.layoutAllBooksLoader).alpha)

        holder.itemView.performClick()
        val intro = shadowOf(all).nextStartedActivity
        assertEquals(BookIntroActivity::class.java.name, intro.component!!.className)
        assertEquals("Leading Quietly", intro.getStringExtra("bookTitle"))
        assertEquals("https://covers.example/genre-leadership.png", intro.getStringExtra("genreIcon"))
        all.findViewById<MaterialCardView>(R.id.btnBack).performClick()
        assertTrue(all.isFinishing)
    }
}
