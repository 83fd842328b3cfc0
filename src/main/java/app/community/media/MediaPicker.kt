/*
 * Starts camera capture or document picking for a fragment after routing through runtime
 * permission requests, and loads images into views with Glide. handleMediaRequest chooses the
 * permission by request code. On a grant, launchCamera or openDocumentPicker starts the system
 * activity with CAMERA_REQUEST_CODE or STORAGE_REQUEST_CODE, and the fragment matches these
 * through the two getters when the result arrives. The camera output Uri is kept in the object's
 * single cameraImageUri, so the fragment reads it back through getCapturedImageUri, and each new
 * request replaces it. The avatar loader pairs Glide with AvatarFallbackListener, which shows a
 * lettered text view on failure and hides it on success.
 */
package app.community.media

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.galridex.reader.utility.dpToPx
import com.galridex.reader.utility.openAppSettings
import com.galridex.reader.utility.showShortToast
import fragment.permissions.askPermissions
import permission.PermissionResponse
import com.galridex.reader.R
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Media selection and loading helpers: camera capture, document picking, temp files,
 * permission routing, and Glide-backed image loading with name/color avatar fallback.
 */
object MediaPicker {

    /**
     * handleMediaRequest sets this to a plain file Uri in the external cache for every request.
     * launchCamera replaces it with a content Uri for the new JPEG when the camera starts; if the
     * camera never starts, the cache Uri stays.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Caches both the fetched and the transformed images on disk; only loadRoundedImage applies
     * these options.
     */
    private val avatarOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

    private const val CAMERA_REQUEST_CODE = 101
    private const val STORAGE_REQUEST_CODE = 102

    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        // The prefix is "JPEG_", then the timestamp to the second, then "_". createTempFile adds
        // its own unique digits before ".jpg", so two captures in the same second still get
        // different files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // This may be null when external storage is unavailable, and createTempFile then uses the
        // default temporary directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    private fun createDocumentPickIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The single type together with EXTRA_MIME_TYPES lets the picker offer both images and
            // videos.
            type = "image/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        }

    private fun launchCamera(fragment: Fragment) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app can handle the intent, nothing starts and no message is shown.
        if (captureIntent.resolveActivity(fragment.requireActivity().packageManager) != null) {
            var imageFile: File? = null
            try {
                imageFile = createImageFile(fragment.requireActivity())
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            // If the file could not be created, the camera is not launched and the Uri set by
            // handleMediaRequest stays.
            if (imageFile != null) {
                // The authority must equal the package name plus ".provider", or getUriForFile
                // throws; the content Uri lets the camera app write into this app's file.
                cameraImageUri = FileProvider.getUriForFile(
                    fragment.requireActivity(),
                    "${fragment.requireActivity().packageName}.provider",
                    imageFile
                )
                // With EXTRA_OUTPUT the photo is written to that file, so the fragment reads it
                // through getCapturedImageUri rather than from the result intent.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                // The camera is started from the fragment, so the result goes to the fragment's
                // onActivityResult with CAMERA_REQUEST_CODE.
                fragment.startActivityForResult(captureIntent, CAMERA_REQUEST_CODE)
            }
        }
    }

    private fun launchCameraOnGrant(fragment: Fragment, result: PermissionResponse) {
        launchCamera(fragment)
    }

    /**
     * Nothing is shown unless the response lists at least one denied permission.
     */
    private fun showCameraPermissionDenied(fragment: Fragment, result: PermissionResponse) {
        if (!result.deniedPermissions().isNullOrEmpty()) {
            showShortToast("Kindly provide camera permission")
            openAppSettings(fragment.requireActivity())
        }
    }

    private fun openDocumentOnGrant(fragment: Fragment, result: PermissionResponse) {
        openDocumentPicker(fragment)
    }

    private fun showStoragePermissionDeniedForPicker(fragment: Fragment, result: PermissionResponse) {
        if (!result.deniedPermissions().isNullOrEmpty()) {
            showShortToast("Kindly provide storage permission")
            openAppSettings(fragment.requireActivity())
        }
    }

    /**
     * Builds a file Uri without creating the file, for example "12345pickImageResult.jpeg" in the
     * external cache when the clock reads 12345 ms; it returns null when that cache is
     * unavailable.
     */
    fun createTempImageUri(context: Context): Uri? {
        val cacheDir = context.externalCacheDir
        return if (cacheDir != null) {
            Uri.fromFile(
                File(cacheDir.path, System.currentTimeMillis().toString() + "pickImageResult.jpeg")
            )
        } else null
    }

    fun getCameraRequestCode(): Int = CAMERA_REQUEST_CODE

    fun getStorageRequestCode(): Int = STORAGE_REQUEST_CODE

    fun openDocumentPicker(fragment: Fragment) {
        try {
            // Any failure, such as no app being able to open documents, is printed and swallowed,
            // so the fragment gets no result.
            fragment.startActivityForResult(createDocumentPickIntent(), STORAGE_REQUEST_CODE)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun resolveFilePath(context: Context, originalImageUri: Uri): String? =
        FilePathResolver.resolve(context, originalImageUri)

    /**
     * Builds only a path, named by the current milliseconds plus ".mp3"; no file is created, and
     * the result is null when there is no external cache.
     */
    fun createTempAudioPath(context: Context): String? {
        val cacheDir = context.externalCacheDir
        val file = cacheDir?.let { File(it.path, "${System.currentTimeMillis()}.mp3") }
        return file?.absolutePath
    }

    fun getCapturedImageUri(): Uri? = cameraImageUri

    fun loadImageFile(imageView: AppCompatImageView, file: File?) {
        try {
            Log.d("TAG", "loadImage: ${file?.absolutePath}")
            Glide.with(imageView.context).load(file).into(imageView)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun loadAvatar(
        imageView: AppCompatImageView?,
        imageUrl: String?,
        nameTextView: AppCompatTextView? = null,
        userDisplayName: String? = null,
        avatarColor: String? = null
    ) {
        if (imageView == null) return
        try {
            // On failure Glide shows default_avatar, and the listener shows the lettered text
            // view; on success the listener hides it. Exceptions thrown while starting the load
            // are printed and ignored.
            Glide.with(imageView.context)
                .load(imageUrl)
                .apply(RequestOptions().error(R.drawable.default_avatar))
                .listener(AvatarFallbackListener(userDisplayName, nameTextView, avatarColor, imageView))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun loadRoundedImage(imageView: AppCompatImageView?, imageUrl: String?) {
        if (imageView != null) {
            try {
                Log.d("loadRoundedImage", "loadRoundedImage: loadRoundedImage: $imageUrl")
                // The image is center-cropped and given corners rounded by 4 dp converted to
                // pixels. A failed load shows default_avatar, and exceptions are swallowed without
                // a log.
                Glide.with(imageView.context)
                    .load(imageUrl)
                    .error(R.drawable.default_avatar)
                    .apply(avatarOptions)
                    .transform(CenterCrop())
                    .transform(RoundedCorners(dpToPx(4)))
                    .into(imageView)
            } catch (ex: Exception) { }
        }
    }

    fun handleMediaRequest(fragment: Fragment, requestCode: Int) {
        // This reset happens for every request code before the branch, so a code matching neither
        // constant does only this.
        cameraImageUri = createTempImageUri(fragment.requireContext())
        if (requestCode == CAMERA_REQUEST_CODE) {
            fragment.askPermissions(arrayOf(Manifest.permission.CAMERA)) { launchCameraOnGrant(fragment, it) }
                .onDenied { showCameraPermissionDenied(fragment, it) }
        } else if (requestCode == STORAGE_REQUEST_CODE) {
            // Below API 33 the picker waits for the write-storage grant; from API 33 it opens at
            // once without a permission request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                fragment.askPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    openDocumentOnGrant(fragment, it)
                }.onDenied { showStoragePermissionDeniedForPicker(fragment, it) }
            } else {
                openDocumentPicker(fragment)
            }
        }
    }

    /**
     * Glide request listener: when the image fails to load, shows the upper-cased first letter
     * of the name on the text view, colored from the hash of the avatar color key.
     */
    class AvatarFallbackListener(
        private val userDisplayName: String?,
        private val nameTextView: AppCompatTextView?,
        private val avatarColor: String?,
        private val imageView: AppCompatImageView
    ) : RequestListener<Drawable> {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            Log.d("ImageUtil", "onLoadFailed: ")
            // A null or empty name shows "O".
            val displayName = if (userDisplayName.isNullOrEmpty()) "O" else userDisplayName
            // Without a text view or a color key nothing changes here, and only the error drawable
            // appears.
            if (nameTextView != null && !avatarColor.isNullOrEmpty()) {
                // The same color key always hashes to the same pair, so a user keeps one color;
                // index 0 is used as the text color and index 1 as the background.
                val array = colorPair(avatarColor.hashCode())
                nameTextView.setTextColor(
                    ContextCompat.getColor(imageView.context, array[0])
                )
                nameTextView.setBackgroundColor(
                    ContextCompat.getColor(imageView.context, array[1])
                )
                nameTextView.text = firstLetter(displayName).uppercase()
                nameTextView.visibility = View.VISIBLE
            }
            // Returning false leaves Glide to show the error drawable behind the letter.
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean = onResourceLoaded(resource, model, target, dataSource, isFirstResource)

        fun onResourceLoaded(
            drawable: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            // Hides the fallback letter once a real image arrives; returning false lets Glide set
            // the drawable on the view.
            nameTextView?.visibility = View.GONE
            return false
        }
    }
}
