/*
 * Shows a splash layout, then after 2.5 seconds reads a JSON array from a raw resource and picks
 * one of two main layouts. If the data is missing or unparseable, it shows a screen with two
 * buttons; otherwise it shows a vertical list of thumbnails. Tapping a thumbnail plays that video
 * from app-private storage through IncomingCallActivity. If the file is not there yet, it is first
 * downloaded with FileDownloader while a progress dialog is shown. An interstitial ad is loaded at
 * launch and shown once loaded, and shown again on Back. A banner is placed in ad_placement after
 * the main layout is set, and each successful banner load schedules another one 10 seconds later.
 */
package com.prisaza.fakecalls

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.ss.berris.impl.Methods
import com.ss.common.ads.AbsBannerAdsAgent
import intellije.com.news.ads.ie.IEBannerAdsAgent
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.json.JSONArray

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setViews()

        Reports.log(this, "launch")

        // Draft mode skips the per-package report. For example, "com.prisaza.fakecalls" is logged
        // as "app__prisaza_fakecalls" ("com" and "xyz" are removed wherever they occur, then dots
        // become underscores).
        if (!Methods.isDraftMode()) {
            Reports.log(this, "app_" + packageName.replace("com", "").replace("xyz", "").replace(".", "_"))
        }

        // The callback runs once the interstitial has loaded, and the ad is shown right away; the
        // flag reports whether it actually appeared.
        loadInterstitialAd {

            Reports.log(this@MainActivity, "adLoaded_main")

            showInterstitialAd { shown -> Reports.log(this@MainActivity, "adShow_main_$shown") }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // The ad is shown and the confirmation dialog opens at the same time; super is not called
        // for Back, so leaving goes through the dialog's yes button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            showInterstitialAd { shown -> Reports.log(this, "adShow_exit_$shown") }

            AlertDialog.Builder(this)
                    .setTitle("Exit app")
                    .setMessage("Are you sure to exit?")
                    .setPositiveButton("yes") { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }.setNegativeButton("no") { dialog, _ -> dialog.dismiss() }
                    .show()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun setViews() {
        setContentView(R.layout.activity_splash)

        // The splash stays for 2500 ms before the main layout replaces it; loadNativeAd runs after
        // setView so that its ad_placement lookup searches the main layout rather than the splash.
        Handler().postDelayed({
            val data = loadData()
            setView(data)
            loadNativeAd()
        }, 2500)

    }

    /**
     * A null array selects the two-button layout; a parsed array selects the list layout, whose
     * rows map one to one onto the array entries.
     */
    private fun setView(data: JSONArray?) {
        if (data == null) {
            setContentView(R.layout.activity_main)
            findViewById<View>(R.id.btn_more).setOnClickListener {
                Reports.log(this, "launch_more")
                startActivity(Intent(this@MainActivity, MoreIdolsActivity::class.java))
            }
            findViewById<View>(R.id.btn_start).setOnClickListener {
                Reports.log(this, "launch_start")
                startActivity(Intent(this@MainActivity, IncomingCallActivity::class.java))
            }
        } else {
            setContentView(R.layout.activity_main2)
            findViewById<View>(R.id.btn_more).setOnClickListener {
                Reports.log(this, "launch_more")
                startActivity(Intent(this@MainActivity, MoreIdolsActivity::class.java))
            }
            // Every entry must hold string fields "drawable" and "url", since getString throws
            // JSONException when a key is absent.
            val drawables = ArrayList<String>()
            for (i in 0 until data.length()) {
                drawables.add(data.getJSONObject(i).getString("drawable"))
            }

            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            recyclerView.adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_video, drawables) {
                override fun convert(helper: BaseViewHolder, item: String) {
                    // The stored name is resolved at runtime to a drawable id; an unknown name
                    // gives 0.
                    helper.setImageResource(R.id.video_image, resources.getIdentifier(item, "drawable", packageName))
                }
            }

            (recyclerView.adapter as BaseQuickAdapter<*, *>).setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // position indexes the JSON array directly because drawables was filled in the
                    // same order.
                    val url = data.getJSONObject(position).getString("url")

                    Log.d("VideoView", "url: " + url)

                    val path = filesDir.absolutePath + getFileName(url)

                    // A file already at the path is played without downloading; otherwise download
                    // starts the player when the transfer completes.
                    if (File(path).exists()) {
                        IncomingCallActivity.start(this@MainActivity, path)
                    } else {
                        download(url)
                    }
                }
            })
        }
    }

    /**
     * Keeps the leading slash, so appending to filesDir yields a valid path; for a url ending in
     * "/v/clip.mp4" this returns "/clip.mp4".
     */
    fun getFileName(url: String): String {
        return url.substring(url.lastIndexOf("/"), url.length)
    }


    /**
     * Recomputes the same target path as the click handler, so a finished download is found and
     * reused on the next tap.
     */
    fun download(url: String) {
        val path = filesDir.absolutePath + getFileName(url)

        Log.d("VideoView", "path: " + path)

        val dialog = Dialog(this, R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_download_video)

        dialog.show()

        val progressText = dialog.findViewById<TextView>(R.id.text_progress)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progress_bar)
        val downloadListener: FileDownloadListener = object : FileDownloadListener() {
            override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {}
            override fun connected(task: BaseDownloadTask?, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
                Log.d("VideoView", "connected: " + (soFarBytes.toFloat() / totalBytes * 100).toInt())
            }

            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                // Converts bytes to a whole percent, for example 512 of 2048 gives 25; 0 of 0 is
                // NaN, which toInt turns into 0.
                val p = (soFarBytes.toFloat() / totalBytes * 100).toInt()
                Log.d("VideoView", "progress: $p")
                progressText.text = "$p%"
                progressBar.progress = p
            }

            override fun blockComplete(task: BaseDownloadTask?) {}
            override fun retry(task: BaseDownloadTask?, ex: Throwable?, retryingTimes: Int, soFarBytes: Int) {}
            override fun completed(task: BaseDownloadTask?) {
                Log.d("VideoView", "completed: " + task?.path)
                // Any exception from dismiss is swallowed so that playback still starts.
                try {
                    dialog.dismiss()
                } catch (ignored: Exception) {
                }
                IncomingCallActivity.start(this@MainActivity, path)
            }

            override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {}
            // On failure the dialog closes and a toast appears; nothing is played, and a later tap
            // calls download again.
            override fun error(task: BaseDownloadTask?, e: Throwable?) {
                e?.printStackTrace()
                Log.d("VideoView", "error: " + e?.message)
                dialog.dismiss()
                Toast.makeText(this@MainActivity, R.string.download_error, Toast.LENGTH_LONG).show()
            }

            override fun warn(task: BaseDownloadTask?) {}
        }

        val task = FileDownloader.getImpl()
                .create(url)
                .setPath(path)
                .setListener(downloadListener)

        task.start()

        // Cancelling the dialog pauses the task instead of leaving it running with no visible
        // progress.
        dialog.setOnCancelListener {
            task.pause()
        }
    }


    /**
     * Reads the whole raw resource line by line; blank content or invalid JSON returns null, which
     * selects the two-button layout.
     */
    private fun loadData(): JSONArray? {
        val inputStream = resources.openRawResource(R.raw.videos)
        val reader = BufferedReader(InputStreamReader(inputStream))
        var line: String?

        val stringBuilder = StringBuilder()

        while (true) {
            line = reader.readLine()

            if (null == line) {
                break
            } else {
                stringBuilder.append(line).append('\n')
            }
        }
        reader.close()

        val json = stringBuilder.toString().trim()


        if (json.isNotEmpty()) {

            try {
                return JSONArray(json)
            } catch (ignored: Exception) {
            }

        }

        return null
    }

    private fun reloadAd() {
        // 10 * 1000 ms is a 10 second delay before the next banner request.
        Handler().postDelayed({ this.loadNativeAd() }, 10 * 1000)
    }

    private fun loadNativeAd() {
        if (!Methods.isAdsEnabled())
            return

        // Guards delayed reloads that fire after the activity has been destroyed.
        if (this.isDestroyed)
            return


        val bannerAgent = IEBannerAdsAgent()

        bannerAgent.init(this, getString(R.string.ad_id_nb))

        bannerAgent.setAdListener(object : AbsBannerAdsAgent.AdListener {
            override fun onAdLoaded(ad: AbsBannerAdsAgent?) {
                val container = findViewById<ViewGroup>(R.id.ad_placement)
                container.visibility = View.VISIBLE
                // The freshly loaded banner replaces whatever view the container held, so each
                // reload swaps rather than stacks banners.
                val view = ad?.display(this@MainActivity) {}
                container.removeAllViews()
                container.addView(view)

                reloadAd()
            }

            override fun onError(ad: AbsBannerAdsAgent?, error: String?) {

            }

            override fun onAdClicked(ad: AbsBannerAdsAgent?) {

            }
        })

        bannerAgent.loadAd()
    }
}
