// Stand-in for the publisher's shared theme helper (not available): full-screen immersive mode.
package com.ss.common.base

import android.app.Activity
import android.view.View

object AppThemeHelper {
    fun immerse(activity: Activity) {
        activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
}
