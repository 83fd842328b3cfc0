package imageloading

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

/** Glide options the app's image views share. */
object ImageOptions {

    /** Keeps the original and the resized images in the disk cache. */
    fun defaultOptions(): RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

    /** The cross-fade that book covers show with once loaded. */
    @JvmStatic
    fun getDefault(): DrawableTransitionOptions = DrawableTransitionOptions.withCrossFade()
}
