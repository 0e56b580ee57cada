/*
 * Shows a live front-camera preview behind a subclass's layout. The camera follows the activity:
 * it opens in onResume when the permission is granted and is released in onPause. The surface
 * follows the holder callbacks registered in onPostCreate. Whichever of camera and surface arrives
 * second starts the preview: surfaceCreated attaches any open camera, and openFrontCamera replays
 * surfaceCreated when a surface is already held.
 */
package com.prisaza.fakecalls

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

// Shows the front camera's preview in the SurfaceView that getPreviewViewId() names.
abstract class BasePreviewActivity : BaseActivity(), SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var surface: SurfaceHolder? = null

    abstract fun getPreviewViewId(): Int

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<SurfaceView>(getPreviewViewId()).holder.addCallback(this)
        // Once granted, the camera opens as the screen resumes from the permission dialog.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) {
            openFrontCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        // Set to null after release, so a later surfaceCreated finds no camera and onResume opens
        // a new one.
        camera?.release()
        camera = null
    }

    private fun hasCameraPermission() =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun openFrontCamera() {
        val info = Camera.CameraInfo()
        // Only the first front-facing camera is opened. With none, camera stays null and no
        // preview starts.
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example for the next lines: sensor orientation 270 with display rotation 1 (90
                // degrees) gives (360 - (270 + 90) % 360) % 360 = 0.
                camera = Camera.open(id)
                // Mirrored, so turned the other way.
                camera?.setDisplayOrientation((360 - (info.orientation + windowManager.defaultDisplay.rotation * 90) % 360) % 360)
                // Covers a surface that was created before the camera opened, as when the activity
                // resumes with its view still alive.
                surface?.let { surfaceCreated(it) }
                return
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surface = null
    }
}
