package com.cleversolutions.basement

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/** Checks of the build and the process the library runs in. */
object CASUtilities {

    /** The class of that name, or null when it is not in the build. */
    @JvmStatic
    fun findClass(name: String): Class<*>? {
        // Catches Throwable, so linkage errors also give null, not only a missing class.
        return try {
            // forName also runs the class's static initialization.
            Class.forName(name)
        } catch (e: Throwable) {
            null
        }
    }

    /** Whether this process is the app's main process (its name is the package name). */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // runningAppProcesses may be null, and then the name stays unknown.
            manager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        // An unknown name counts as the main process.
        return processName.isNullOrEmpty() || processName == context.packageName
    }
}
