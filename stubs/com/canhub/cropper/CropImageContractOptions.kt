// Stands in for the canhub image cropper's launch options (CropImageContractOptions and options()).
package com.canhub.cropper

import android.net.Uri

/**
 * What to crop and how: the source image, the window shape, where to write the result and, when
 * set, the width-to-height ratio the crop window keeps (1 = square).
 */
data class CropImageContractOptions(
    var uri: Uri?,
    var cropShape: CropImageView.CropShape = CropImageView.CropShape.RECTANGLE,
    var outputUri: Uri? = null,
    var aspectRatio: Int? = null,
) {
    fun setCropShape(shape: CropImageView.CropShape): CropImageContractOptions = apply { cropShape = shape }

    fun setOutputUri(output: Uri?): CropImageContractOptions = apply { outputUri = output }

    /**
     * This takes one ratio (width over height), while the library's setAspectRatio takes width and
     * height as two separate ints.
     */
    fun setAspectRatio(ratio: Int): CropImageContractOptions = apply { aspectRatio = ratio }

    fun setSourceUri(source: Uri?): CropImageContractOptions = apply { uri = source }
}

/** Options for cropping [uri], set up by [builder]. */
fun options(uri: Uri? = null, builder: CropImageContractOptions.() -> Unit = {}): CropImageContractOptions =
    CropImageContractOptions(uri).apply(builder)
