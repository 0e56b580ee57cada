/*
 * Shows a ringing screen for the video path passed in the "videoUrl" extra. Answering forwards
 * that same extra to VideoCallActivity and finishes. Declining only finishes.
 */
package com.prisaza.fakecalls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

class IncomingCallActivity : BaseActivity() {

    companion object {
        fun start(context: Context, path: String) {
            context.startActivity(Intent(context, IncomingCallActivity::class.java).putExtra("videoUrl", path))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        findViewById<View>(R.id.btn_answer).setOnClickListener {
            startActivity(Intent(this, VideoCallActivity::class.java).putExtra("videoUrl", intent.getStringExtra("videoUrl")))
            // Finished, so the call screen replaces the ringing screen in the back stack.
            finish()
        }
        findViewById<View>(R.id.btn_decline).setOnClickListener { finish() }
    }
}
