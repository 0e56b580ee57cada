/*
 * Opens the store search for the build flavor's publisher account, then finishes at once without
 * showing a screen.
 */
package com.prisaza.fakecalls

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.prisaza.fakecalls.app.BuildConfig

class MoreIdolsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + BuildConfig.FLAVOR_account)))
        finish()
    }
}
