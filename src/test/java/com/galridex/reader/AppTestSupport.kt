package com.galridex.reader

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.shadows.ShadowNetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import apiserver.ApiServer
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.utility.SessionUtility
import org.robolectric.Shadows.shadowOf

/** The app's tenant pointed at an API server on this machine, as its settings do it. */
object AppTestSupport {
    fun startServer(): ApiServer {
        val server = ApiServer.start()
        val app = ApplicationProvider.getApplicationContext<ApplicationLevel>()
        // the device is online
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val session = SessionUtility.getInstance(app)
        session.customBaseUrl = server.host()
        session.saveOrganisation(server.orgJson(), 1)
        wakeCompose()
        return server
    }

    /**
     * Compose's shared main-thread dispatcher (and the Choreographer it keeps) wait for the message
     * or frame they last asked for; a test that ended before it came left it dropped by the looper
     * reset, and compose screens would never update again. Clears those waits and hands the
     * dispatcher a task, which asks for them anew.
     */
    private fun wakeCompose() {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(ui, false)
        }
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }.setBoolean(ui.choreographer, false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** A tap as a user makes it, a while after the last one (the app ignores taps less than a second apart). */
    fun tap(view: android.view.View) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        view.performClick()
    }

    /** Runs the main looper until [done] holds or 20 seconds pass (network calls run on other threads). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
