// Stand-in for the publisher's shared app settings (not available): release mode, ads on.
package com.ss.berris.impl

object Methods {
    fun isDraftMode() = false

    fun isAdsEnabled() = true
}
