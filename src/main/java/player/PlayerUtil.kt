/*
 * Shared builders for the video player. It provides a data source factory that sends network
 * addresses through an HTTP factory allowing cross-protocol redirects, a renderers factory, and
 * one download tracker created lazily and kept for the process.
 */
package player

import android.content.Context
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

/** The pieces the video player is built from: where media is read from, its renderers, its downloads. */
object PlayerUtil {

    private var downloadTracker: DownloadTracker? = null

    /** Reads local files and content as they are, and http(s) addresses over the network. */
    fun getDataSourceFactory(context: Context?): DataSource.Factory =
        DefaultDataSource.Factory(context!!, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))

    /**
     * Extension renderers are always on; the flag only decides whether they are preferred over the
     * built-in ones.
     */
    fun buildRenderersFactory(context: Context?, preferExtensionRenderer: Boolean): RenderersFactory {
        val mode = if (preferExtensionRenderer) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        return DefaultRenderersFactory(context!!.applicationContext).setExtensionRendererMode(mode)
    }

    /**
     * Synchronized so that concurrent first calls make one tracker; later calls ignore the context
     * passed.
     */
    @Synchronized
    fun getDownloadTracker(context: Context?): DownloadTracker =
        downloadTracker ?: DownloadTracker(context!!.applicationContext).also { downloadTracker = it }
}
