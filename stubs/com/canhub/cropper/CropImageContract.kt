// Stands in for the canhub image cropper's CropImageContract: opens CropImageActivity and reads back its result.
package com.canhub.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

class CropImageContract : ActivityResultContract<CropImageContractOptions, CropImageView.CropResult>() {

    /**
     * The crop shape in the options is never put in the intent, so the window is always a
     * rectangle, even when another shape is set.
     */
    override fun createIntent(context: Context, input: CropImageContractOptions): Intent =
        Intent(context, CropImageActivity::class.java)
            .putExtra(CropImageActivity.EXTRA_SOURCE, input.uri)
            .putExtra(CropImageActivity.EXTRA_OUTPUT, input.outputUri)
            .putExtra(CropImageActivity.EXTRA_ASPECT_RATIO, input.aspectRatio ?: 0)

    override fun parseResult(resultCode: Int, intent: Intent?): CropImageView.CropResult {
        @Suppress("DEPRECATION")
        val uri = intent?.getParcelableExtra<Uri>(CropImageActivity.EXTRA_OUTPUT)
        return when {
            resultCode == Activity.RESULT_OK && uri != null -> CropImageView.CropResult(uri, null)
            resultCode == Activity.RESULT_OK -> CropImageView.CropResult(null, Exception(intent?.getStringExtra(CropImageActivity.EXTRA_ERROR)))
            else -> CropImageView.CropResult(null, Exception("cancelled"))
        }
    }
}
