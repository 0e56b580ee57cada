/*
 * Initializes the FileDownloader library with the application context at process start.
 */
package com.prisaza.fakecalls

import android.app.Application
import com.liulishuo.filedownloader.FileDownloader

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        FileDownloader.setup(this)
    }
}
