/*
 * Provides a ScrollView whose scrolling can be switched off at runtime.
 */
package com.lanrotix.quickreads.business

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class CustomScrollView : ScrollView {
    /**
     * When false, scrolling is off: touches are neither intercepted nor consumed and pass on to
     * other views.
     */
    var isEnableScrolling = true

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false here leaves gestures with the child views instead of turning them into a
        // scroll.
        return if (isEnableScrolling) super.onInterceptTouchEvent(ev) else false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (isEnableScrolling) super.onTouchEvent(event) else false
    }
}
