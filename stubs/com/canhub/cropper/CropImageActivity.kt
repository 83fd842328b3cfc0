// Stands in for the canhub image cropper's crop screen: shows the image in a CropImageView and writes the cropped part.
package com.canhub.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import java.io.File

/**
 * Crops the source image of the intent: "Crop" writes the part under the window as PNG to the
 * output Uri (a cache file when none is given) and returns it; "Cancel" or back returns nothing.
 */
class CropImageActivity : Activity() {

    private lateinit var cropView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cropView = CropImageView(this)
        val cancel = Button(this).apply {
            text = "Cancel"
            setOnClickListener { finish() }
        }
        val crop = Button(this).apply {
            text = "Crop"
            setOnClickListener { cropAndFinish() }
        }
        val buttons = LinearLayout(this).apply {
            addView(cancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(crop, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(cropView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        })

        @Suppress("DEPRECATION")
        val source = intent.getParcelableExtra<Uri>(EXTRA_SOURCE)
        val image = try {
            source?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        } catch (e: Exception) {
            null
        }
        if (image == null) {
            // An image that cannot be read is reported with RESULT_OK and an error extra, whereas
            // the library's activity reports errors with its own error result code.
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ERROR, "cannot read image $source"))
            finish()
            return
        }
        cropView.aspectRatio = intent.getIntExtra(EXTRA_ASPECT_RATIO, 0).takeIf { it > 0 }?.toFloat()
        cropView.setImageBitmap(image)
    }

    private fun cropAndFinish() {
        @Suppress("DEPRECATION")
        val output = intent.getParcelableExtra<Uri>(EXTRA_OUTPUT)
            ?: Uri.fromFile(File.createTempFile("cropped", ".png", cacheDir))
        try {
            contentResolver.openOutputStream(output)!!.use {
                // The crop is always written as PNG at quality 100, while the library writes the
                // format and quality from its options, which default to JPEG at 90.
                cropView.getCroppedImage()!!.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            setResult(RESULT_OK, Intent().putExtra(EXTRA_OUTPUT, output))
        } catch (e: Exception) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ERROR, e.toString()))
        }
        finish()
    }

    companion object {
        const val EXTRA_SOURCE = "CROP_IMAGE_SOURCE"
        const val EXTRA_OUTPUT = "CROP_IMAGE_OUTPUT"
        const val EXTRA_ERROR = "CROP_IMAGE_ERROR"
        const val EXTRA_ASPECT_RATIO = "CROP_IMAGE_ASPECT_RATIO"
    }
}
