/*
 * Robolectric tests drive the app's screens end to end: launch with splash, list and ads; picking
 * and downloading videos; the ringing screen; the store link; and the video call with its camera
 * preview. Each test instance starts a loopback HTTP server that serves the downloads, and
 * stopServer shuts it down after each test. Ad and analytics events are checked through the
 * "Reports" Logcat tag. Main-looper time only advances through idle.
 */
package com.prisaza.fakecalls

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.model.FileDownloadStatus
import com.liulishuo.filedownloader.services.FileDownloadService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.*
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()
    // Holds the slow.mp4 handler after half the body, so that download stays mid-transfer until
    // stopServer counts the latch down.
    private val stall = CountDownLatch(1)

    // A loopback host: files of 4096 bytes; slow.mp4 sends half, missing.mp4 is 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool lets a stalled slow.mp4 exchange block one thread while other requests are
        // still served.
        executor = Executors.newCachedThreadPool()
        createContext("/") {
            val path = it.requestURI.path
            if (path == "/missing.mp4") it.sendResponseHeaders(404, -1) else {
                // Each 200 reply declares 4096 bytes. For slow.mp4 only 2048 arrive, so progress
                // reads 2048/4096 = 50%.
                it.responseHeaders.add("Content-Range", "bytes 0-4095/4096")
                it.sendResponseHeaders(200, 4096)
                it.responseBody.write(ByteArray(if (path == "/slow.mp4") 2048 else 4096))
                it.responseBody.flush()
                if (path == "/slow.mp4") stall.await()
            }
            it.close()
        }
        start()
    }
    // Port 0 above lets the system choose a free port, which is read back here.
    private val host = "http://127.0.0.1:${server.address.port}/"

    @After
    fun stopServer() {
        // Released before stop, so a handler blocked on slow.mp4 can return.
        stall.countDown()
        server.stop(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun reports() = ShadowLog.getLogsForTag("Reports").map { it.msg }

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)) = Robolectric.buildActivity(type, intent).setup()

    // As the launcher starts it.
    private fun launch() = start(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun click(activity: Activity, id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        // Returns the Intent the click started, or null when it started none.
        return shadowOf(activity).nextStartedActivity
    }

    private fun back(activity: Activity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    private fun items(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView).run { List(childCount) { getChildAt(it) as ImageView } }

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 200 times. Each round sleeps 25 ms of real time for background threads, then
        // idles the looper 100 ms so their posted callbacks run.
        repeat(200) { if (!condition()) Thread.sleep(25).also { idle(100) } }
        assertTrue(condition())
    }

    private fun download(activity: MainActivity, file: String): Dialog {
        // Gives filesDir 100 free blocks in the shadow StatFs before the download starts.
        ShadowStatFs.registerStats(activity.filesDir, 100, 100, 100)
        activity.download(host + file)
        // Robolectric does not start services by itself, so FileDownloader's in-process service is
        // created and started by hand.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService::class.java).create().startCommand(0, 1)
        return ShadowDialog.getLatestDialog()
    }

    private fun videoCall(path: String?) = start(VideoCallActivity::class.java, Intent(app, VideoCallActivity::class.java).putExtra("videoUrl", path))

    private fun prepare(activity: Activity, width: Int, height: Int) = activity.findViewById<VideoView>(R.id.video).also {
        // Fires the prepared callback with a player reporting the given size, so the activity's
        // fitting logic runs without real media.
        shadowOf(it).onPreparedListener.onPrepared(object : MediaPlayer() {
            override fun getVideoWidth() = width
            override fun getVideoHeight() = height
        })
    }

    @Test
    fun launchShowsSplashThenTheListWithABannerAndBackAsksToExit() {
        val controller = launch()
        val activity = controller.get()
        assertEquals("Fake Video Call", (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        // The splash logs these events in order: launch, the app tag, then the main interstitial
        // loaded and shown.
        assertEquals(listOf("launch", "app__prisaza_fakecalls", "adLoaded_main", "adShow_main_true"), reports())
        idle(2500)
        assertEquals(listOf(R.drawable.thumb_1, R.drawable.thumb_2), items(activity).map { shadowOf(it.drawable).createdFromResId })

        val placement = activity.findViewById<ViewGroup>(R.id.ad_placement)
        assertEquals(View.VISIBLE, placement.visibility)
        val first = placement.getChildAt(0)
        // Ten seconds later a new banner view fills the placement.
        idle(10_000)
        val second = placement.getChildAt(0)
        assertNotSame(first, second)

        // Each Back press shows the exit interstitial and a dialog. The negative button keeps the
        // activity; the positive one finishes it.
        for (answer in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            assertFalse(activity.isFinishing)
            back(activity)
            assertEquals("adShow_exit_true", reports().last())
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            idle(0)
        }
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        idle(10_000)
        // After destroy, no further banner replaces the last one.
        assertSame(second, placement.getChildAt(0))
    }

    @Test
    fun pickedVideosRingOnceDownloadedAndAnswerPlaysThem() {
        val main = launch().get().also { idle(2500) }
        // A local idol_1.mp4 lets the first item ring at once with that file's path, with no
        // download.
        val file = File(main.filesDir, "idol_1.mp4").apply { writeText("clip") }
        items(main)[0].performClick()
        val incoming = start(IncomingCallActivity::class.java, shadowOf(main).nextStartedActivity).get()
        val answered = click(incoming, R.id.btn_answer)!!
        assertEquals(VideoCallActivity::class.java.name, answered.component!!.className)
        assertEquals(file.path, answered.getStringExtra("videoUrl"))
        assertTrue(incoming.isFinishing)

        val done = download(main, "clip.mp4")
        waitFor { !done.isShowing }
        val clip = File(main.filesDir, "clip.mp4")
        assertEquals(4096, clip.length())
        assertEquals(clip.path, shadowOf(main).nextStartedActivity.getStringExtra("videoUrl"))

        // A 404 closes the dialog and shows the download_error toast.
        val failed = download(main, "missing.mp4")
        waitFor { !failed.isShowing }
        assertEquals(main.getString(R.string.download_error), ShadowToast.getTextOfLatestToast())

        val slow = download(main, "slow.mp4")
        waitFor { slow.findViewById<TextView>(R.id.text_progress).text == "50%" }
        assertEquals(50, slow.findViewById<ProgressBar>(R.id.progress_bar).progress)
        slow.cancel()
        // Cancelling the progress dialog leaves the stalled download paused in FileDownloader.
        waitFor { FileDownloader.getImpl().getStatus(host + "slow.mp4", File(main.filesDir, "slow.mp4").path) == FileDownloadStatus.paused }
    }

    @Test
    fun plainMainScreenStartsACallToDeclineAndMoreOpensTheStore() {
        val main = start(MainActivity::class.java).get()
        // loadData gives null for an empty or unparsable videos resource.
        MainActivity::class.java.getDeclaredMethod("setView", JSONArray::class.java).apply { isAccessible = true }.invoke(main, null)
        val store = start(MoreIdolsActivity::class.java, click(main, R.id.btn_more)!!).get()
        assertEquals("market://search?q=pub:orvelle", shadowOf(store).nextStartedActivity.dataString)
        assertTrue(store.isFinishing)
        val ring = click(main, R.id.btn_start)!!
        assertEquals(IncomingCallActivity::class.java.name, ring.component!!.className)
        val call = start(IncomingCallActivity::class.java, ring).get()
        // Decline starts nothing and only finishes.
        assertNull(click(call, R.id.btn_decline))
        assertTrue(call.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp-xxhdpi")
    fun videoCallPlaysFitsTheClipShowsTheFrontCameraAndHangsUp() {
        val portrait = videoCall("/data/idol.mp4").get()
        val video = prepare(portrait, 720, 1280)
        assertEquals("/data/idol.mp4", shadowOf(video).videoPath)
        assertTrue(video.isPlaying)
        // At xxhdpi the screen is 1080x2160 px. Fitting the 720x1280 clip to the width gives 1920
        // px of height, and 2160/1920 = 1.125.
        assertEquals(1.125f, video.scaleY, 0.001f)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(portrait).lastRequestedPermission.requestedPermissions)
        back(portrait)
        // Back does nothing during a call; only the hang-up button ends it, after the hangup
        // interstitial.
        assertFalse(portrait.isFinishing)
        click(portrait, R.id.btn_hangup)
        assertEquals("adShow_hangup_true", reports().last())
        assertTrue(portrait.isFinishing)

        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        // Camera 1 is the only front-facing one, so it must be the one opened.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A null path falls back to the bundled raw video.
        val controller = videoCall(null)
        val landscape = controller.get()
        val bundled = prepare(landscape, 1280, 720)
        assertEquals("android.resource://com.prisaza.fakecalls/${R.raw.video}", shadowOf(bundled).videoURIString)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.requestedOrientation)
        assertEquals(1f, bundled.scaleY, 0f)

        val holder = shadowOf(landscape.findViewById<SurfaceView>(R.id.preview)).fakeSurfaceHolder
        // The fake holder never creates its surface by itself. Firing the callbacks here attaches
        // the camera already opened in onResume.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // The private camera field is read by reflection to check the preview and its release on
        // pause.
        val camera = shadowOf(BasePreviewActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(landscape) as Camera)
        assertTrue(camera.isPreviewing)
        controller.pause()
        assertTrue(camera.isReleased)
    }
}
