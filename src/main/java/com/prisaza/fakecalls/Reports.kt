package com.prisaza.fakecalls

import android.content.Context
import android.util.Log

object Reports {

    // The analytics service is not rebuilt: events go to Logcat.
    fun log(context: Context, event: String) {
        Log.d("Reports", event)
    }
}
