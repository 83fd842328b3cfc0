/*
 * Picks and shows images. handlePermissionResult asks for camera or storage permission based on
 * the request code, and the grant handlers start the camera or the gallery with
 * startActivityForResult, using CAMERA_REQUEST_CODE or STORAGE_REQUEST_CODE. The calling activity
 * receives the result. A camera shot is written to the URI held in cameraImageUri, which the
 * caller reads back through getCameraImageUri. Other helpers build server URLs from a custom or
 * configured base and load them into views with Glide, falling back to an error drawable.
 */
package com.galridex.reader.utility

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.galridex.applicationlevel.ApplicationLevel
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import fragment.permissions.askPermissions
import permission.PermissionResponse as PermissionResult
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import resources.DrawableRes
import resources.StringRes

object ImagePicker {

    /**
     * Caches both source and transformed images on disk; only loadCourseCover applies it.
     */
    private val imageOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
    private const val CAMERA_REQUEST_CODE=101
    private const val STORAGE_REQUEST_CODE=102

    /**
     * Shared across calls. handlePermissionResult first sets it to a cache-file URI, and
     * launchCamera then replaces it with a FileProvider URI once a photo file exists.
     */
    private var cameraImageUri: Uri? = null

    /**
     * Returns null when external storage gives no cache dir. The millisecond prefix keeps names
     * apart, e.g. "1700000000000pickImageResult.jpeg".
     */
    fun createCacheImageUri(): Uri? {
        val cacheDir = ApplicationLevel.getInstance().externalCacheDir ?: return null
        return Uri.fromFile(File(cacheDir.path, System.currentTimeMillis().toString() + "pickImageResult.jpeg"))
    }

    private fun createPickIntent(): Intent {
        return Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ).apply {
            type = "image/*"
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = ApplicationLevel.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random characters between prefix and suffix, so two calls in the
        // same second still get distinct files. If storageDir is null, the system temp directory
        // is used.
        return File.createTempFile(
            "JPEG_${timeStamp}_",".jpg",storageDir
        )
    }

    fun getCameraRequestCode()= CAMERA_REQUEST_CODE
    fun getStorageRequestCode()= STORAGE_REQUEST_CODE

    private fun launchCamera(activity: AppCompatActivity) {
        var photoFile: File? = null
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            photoFile = createImageFile()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // If file creation failed, no intent is started and cameraImageUri keeps the cache URI set
        // in handlePermissionResult.
        if (photoFile != null) {
            // getUriForFile throws IllegalArgumentException unless this authority matches a
            // FileProvider declared for the app and the file lies in one of its configured paths.
            cameraImageUri = FileProvider.getUriForFile(
                ApplicationLevel.getInstance(),
                "com.exampleacademy.learners.provider",
                photoFile
            )
            // The camera app writes the full image to this URI, so the result is read back through
            // getCameraImageUri rather than from the returned intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            activity.startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE)
        }
    }

    /**
     * Any failure to start the picker, such as no activity handling ACTION_PICK, is printed and
     * otherwise ignored.
     */
    fun launchGalleryPicker(activity: Activity) {
        try {
            activity.startActivityForResult(createPickIntent(), STORAGE_REQUEST_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun resolveImagePath(context: Context,originalImageUri: Uri): String? {
        return FilePathUtils.getPath(context,originalImageUri)
    }

    /**
     * A non-empty customBaseUrl wins, otherwise the configured BASE_URL is used. The path is
     * appended with no separator, so the slash must already be on one side.
     */
    fun withBaseUrl(path: String?): String {
        val baseUrl = ApplicationLevel.getInstance().customBaseUrl.orEmpty()

        return if (baseUrl.isNotEmpty()) baseUrl + path else AppConfig.getApiUrl("BASE_URL") + path
    }

    /**
     * With id "42" and version 3, a custom base gives "{base}courses/42/42_scaled_cover.jpg?v=3"
     * and the default gives "{base}courses/42/cover?v=3". Because the version is part of the URL,
     * a new version is a new Glide cache key.
     */
    fun buildCoverUrl(
        courseId: String? = null,
        coverVersion: Int? = null,
        externalUrl: String? = null
    ): String {
        val externalBase = ApplicationLevel.getInstance().customBaseUrl
        val localBase = AppConfig.getApiUrl("BASE_URL")

        return if (!externalBase.isNullOrEmpty()) {
            // Custom base URL: {base}courses/{id}/{id}_scaled_cover.jpg
            "${externalBase}courses/$courseId/${courseId}_scaled_cover.jpg?v=$coverVersion"
        } else {
            // Default base URL: {base}courses/{id}/cover
            "${localBase}courses/$courseId/cover?v=$coverVersion"
        }
    }

    fun getCameraImageUri(): Uri? {
        return cameraImageUri
    }

    fun loadImage(imageView: ImageView?, url: String?, placeholderResId: Int = 0) {
        if (imageView == null) return
        try {
            // Uses the view's context, so Glide ties the request to that view's lifecycle; the
            // image is center-cropped and cached on disk.
            val requestBuilder = Glide.with(imageView.context).load(url).error(placeholderResId)
            requestBuilder.apply(RequestOptions.centerCropTransform().diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadCourseCover(
        imageView: AppCompatImageView?,
        url: String?,
        placeholderResId: Int = 0,limitPlaceholders:Boolean = false
    ) {
        // nextInt(n)+1 yields 1..n, so a limited call picks among the first three drawables and an
        // unlimited one among all six. The else branch is reached only by 6.
        val placeholderRange = if (limitPlaceholders) 3 else 6
        val resolvedPlaceholder = when (placeholderResId) {
            0 -> {
                when (Random().nextInt(placeholderRange) + 1) {
                    1 -> DrawableRes.ic_placeholder_courses_1
                    2 -> DrawableRes.ic_placeholder_courses_2
                    3 -> DrawableRes.ic_placeholder_courses_3
                    4 -> DrawableRes.ic_placeholder_courses_4
                    5 -> DrawableRes.ic_placeholder_courses_5
                    else -> DrawableRes.ic_placeholder_courses_6
                }
            }
            else -> placeholderResId
        }

        imageView?.let {
            try {
                // Loads through the application context, so this request is not bound to any
                // activity's lifecycle.
                val requestBuilder = Glide.with(ApplicationLevel.getInstance()).load(url).error(resolvedPlaceholder)

                requestBuilder.apply(imageOptions).into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun handlePermissionResult(activity: AppCompatActivity, requestCode: Int) {
        // Runs before the branch, so the cache URI is set for storage requests too and for request
        // codes that match neither case.
        cameraImageUri = createCacheImageUri()

        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                activity.askPermissions(arrayOf(Manifest.permission.CAMERA)) { onCameraPermissionGranted(activity, it) }
                    .onDenied { onCameraPermissionDenied(activity, it) }
            }

            STORAGE_REQUEST_CODE -> {
                // Below API 33, WRITE_EXTERNAL_STORAGE is requested before picking. From 33 on,
                // the gallery opens with no permission request.
                if (Build.VERSION.SDK_INT < 33) {
                    activity.askPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { onStoragePermissionGranted(activity, it) }
                        .onDenied { onStoragePermissionDenied(activity, it) }
                } else {
                    launchGalleryPicker(activity)
                }
            }
        }
    }

    // Permission result handlers
    private fun onCameraPermissionGranted(activity: AppCompatActivity, permissionResult: PermissionResult) {
        launchCamera(activity)
    }

    private fun onCameraPermissionDenied(activity: AppCompatActivity, permissionResult: PermissionResult) {
        // A toast and the settings screen appear only when the denied list is non-empty; a null or
        // empty list does nothing.
        if (permissionResult.deniedPermissions()?.isNotEmpty() == true) {
            showLongToast(
                ApplicationLevel.getInstance().getLocalizedString(StringRes.provide_camera_permission, "provide_camera_permission")
            )
            openAppSettings(activity)
        }
    }

    private fun onStoragePermissionGranted(activity: AppCompatActivity, permissionResult: PermissionResult) {
        launchGalleryPicker(activity)
    }

    private fun onStoragePermissionDenied(activity: AppCompatActivity, permissionResult: PermissionResult) {
        if (permissionResult.deniedPermissions()?.isNotEmpty() == true) {
            showLongToast(
                ApplicationLevel.getInstance().getLocalizedString(StringRes.provide_storage_permission, "provide_storage_permission")
            )
            openAppSettings(activity)
        }
    }
}
