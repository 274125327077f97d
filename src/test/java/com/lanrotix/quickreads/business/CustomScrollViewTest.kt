/*
 * Checks that CustomScrollView takes a touch while scrolling is enabled, and that once
 * isEnableScrolling is false it neither handles nor intercepts one.
 */
package com.lanrotix.quickreads.business

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomScrollViewTest {

    @Test
    fun touchPassesOnlyWhileScrollingIsEnabled() {
        val context = RuntimeEnvironment.getApplication()
        // The child matters because ScrollView ignores touches when it has no children.
        val scroll = CustomScrollView(context).apply { addView(View(context)) }
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        assertTrue(scroll.onTouchEvent(down))
        scroll.isEnableScrolling = false
        assertFalse(scroll.onTouchEvent(down))
        assertFalse(scroll.onInterceptTouchEvent(down))
    }
}
