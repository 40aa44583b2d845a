/*
 * Stores the Application in onCreate so that getContext can give code without a Context one;
 * calling it earlier throws.
 */
package ru.dienet.wolfy.tv.appcore.model

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        /** The running application. */
        @JvmStatic
        fun getContext(): Context = instance
    }
}
