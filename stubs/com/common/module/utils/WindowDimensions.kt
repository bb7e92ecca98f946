// Stand-in for the common module's screen size helpers: a small working replacement.
package com.common.module.utils

import android.content.Context

var SCREEN_WIDTH: Int = 0
var SCREEN_HEIGHT: Int = 0

/** Fills SCREEN_WIDTH and SCREEN_HEIGHT, in pixels, from [context]'s display metrics. */
fun setBaseWindowDimensions(context: Context) {
    val metrics = context.resources.displayMetrics
    SCREEN_WIDTH = metrics.widthPixels
    SCREEN_HEIGHT = metrics.heightPixels
}
