/*
 * Plays a video full screen and stretches the view to fill the display. The source is the path in
 * the "videoUrl" extra, or the bundled raw video when that extra is absent. Hang-up shows an
 * interstitial and then finishes, and Back is swallowed.
 */
package com.prisaza.fakecalls

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.VideoView
import com.ss.common.Logger
import com.ss.common.base.AppThemeHelper

class VideoCallActivity : BasePreviewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppThemeHelper.immerse(this)
        setContentView(R.layout.activity_video_call)
        val video = findViewById<VideoView>(R.id.video)
        val path = intent.getStringExtra("videoUrl")
        if (path != null) {
            video.setVideoPath(path)
            Logger.d("VideoView", path)
        } else {
            video.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.video}"))
        }
        video.setOnPreparedListener { mp ->
            video.start()
            // For a wider-than-tall video, landscape is requested and scaling is skipped for this
            // prepare; it happens on a prepare that occurs once landscape is already requested.
            if (mp.videoHeight < mp.videoWidth) {
                if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    return@setOnPreparedListener
                }
            }

            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            // Divides the screen's aspect ratio by the video's. For example, a 1080x2340 screen
            // with 1080x1920 video gives 2.167 / 1.778 ≈ 1.22, stretching vertically; a value
            // below 1 widens horizontally by its inverse instead.
            val scaleY = (screenHeight.toFloat() / screenWidth) / (mp.videoHeight.toFloat() / mp.videoWidth)
            Logger.d("VideoView", "${mp.videoWidth}, ${mp.videoHeight}: ${video.width}, ${video.height}; $screenWidth, $screenHeight-> $scaleY")
            if (scaleY >= 1) {
                video.scaleY = scaleY
            } else {
                video.scaleX = 1 / scaleY
            }
        }

        findViewById<View>(R.id.btn_hangup).setOnClickListener {
            // finish is passed as the second callback, so closing is routed through
            // showInterstitialAd rather than called directly.
            showInterstitialAd({ shown -> Reports.log(this@VideoCallActivity, "adShow_hangup_$shown") }, {
                finish()
            })
        }

        loadInterstitialAd()
    }

    override fun getPreviewViewId(): Int {
        return R.id.preview
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back never reaches super, leaving hang-up as the exit this class provides.
        return if (keyCode == KeyEvent.KEYCODE_BACK) false else super.onKeyDown(keyCode, event)
    }
}
