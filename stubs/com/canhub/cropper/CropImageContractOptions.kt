// Stands in for the canhub image cropper's launch options (CropImageContractOptions and options()).
package com.canhub.cropper

import android.net.Uri

/** What to crop and how: the source image, the window shape, where to write and the zoom limit. */
data class CropImageContractOptions(
    val uri: Uri?,
    var cropShape: CropImageView.CropShape = CropImageView.CropShape.RECTANGLE,
    var outputUri: Uri? = null,
    var maxZoom: Int = 4,
) {
    fun setCropShape(shape: CropImageView.CropShape): CropImageContractOptions = apply { cropShape = shape }

    fun setOutputUri(uri: Uri?): CropImageContractOptions = apply { outputUri = uri }

    /** Kept as given: the crop view shows the image unzoomed, within any limit. */
    fun setMaxZoom(zoom: Int): CropImageContractOptions = apply { maxZoom = zoom }
}

/** Options for cropping [uri], set up by [builder]. */
fun options(uri: Uri? = null, builder: CropImageContractOptions.() -> Unit = {}): CropImageContractOptions =
    CropImageContractOptions(uri).apply(builder)
