// Stand-in for the publisher's shared logger (not available): writes to Logcat.
package com.ss.common

import android.util.Log

object Logger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
