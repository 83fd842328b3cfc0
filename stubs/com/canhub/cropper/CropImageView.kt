// Stands in for the canhub image cropper's CropImageView: a small working view (move the crop window, drag its corner to resize).
package com.canhub.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Draws the image fitted to the view and a crop window over it. A drag inside the window moves it,
 * a drag from its lower right corner resizes it; [getCroppedImage] cuts that part of the bitmap.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Only RECTANGLE exists here, while the library also offers an OVAL window and rectangles that
     * can be resized in only one direction.
     */
    enum class CropShape { RECTANGLE }

    /** The outcome of a crop: the written image on success, the error otherwise. */
    class CropResult(val uriContent: Uri?, val error: Exception?) {
        val isSuccessful: Boolean
            get() = error == null && uriContent != null
    }

    /** Width to height of the crop window, kept while resizing; null for a free window. */
    var aspectRatio: Float? = null

    private var bitmap: Bitmap? = null
    private val imageRect = RectF()
    private val cropRect = RectF()
    private val framePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val shadePaint = Paint().apply { color = Color.argb(128, 0, 0, 0) }
    private var lastX = 0f
    private var lastY = 0f
    private var resizing = false

    fun setImageBitmap(image: Bitmap?) {
        bitmap = image
        layoutImage()
        invalidate()
    }

    /** The part of the bitmap under the crop window, or null without an image. */
    fun getCroppedImage(): Bitmap? {
        val image = bitmap ?: return null
        if (imageRect.isEmpty) return image
        val scale = image.width / imageRect.width()
        val left = ((cropRect.left - imageRect.left) * scale).toInt().coerceIn(0, image.width - 1)
        val top = ((cropRect.top - imageRect.top) * scale).toInt().coerceIn(0, image.height - 1)
        val width = (cropRect.width() * scale).toInt().coerceIn(1, image.width - left)
        val height = (cropRect.height() * scale).toInt().coerceIn(1, image.height - top)
        return Bitmap.createBitmap(image, left, top, width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
    }

    private fun layoutImage() {
        val image = bitmap
        if (image == null || width == 0 || height == 0) {
            imageRect.setEmpty()
            return
        }
        val scale = minOf(width.toFloat() / image.width, height.toFloat() / image.height)
        val w = image.width * scale
        val h = image.height * scale
        imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        cropRect.set(imageRect)
        cropRect.inset(w / 10, h / 10)
        aspectRatio?.let { ratio ->
            val cw = minOf(cropRect.width(), cropRect.height() * ratio)
            val ch = cw / ratio
            cropRect.set(cropRect.centerX() - cw / 2, cropRect.centerY() - ch / 2, cropRect.centerX() + cw / 2, cropRect.centerY() + ch / 2)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = bitmap ?: return
        canvas.drawBitmap(image, Rect(0, 0, image.width, image.height), imageRect, null)
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint)
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint)
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint)
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint)
        canvas.drawRect(cropRect, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        val corner = 24 * resources.displayMetrics.density
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the lower right corner starts a resize. The library's view lets every
                // corner and edge be dragged, and it also offers rotation and flipping, which this
                // view lacks.
                resizing = Math.abs(event.x - cropRect.right) < corner && Math.abs(event.y - cropRect.bottom) < corner
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                val ratio = aspectRatio
                if (resizing && ratio != null) {
                    val maxWidth = minOf(imageRect.right - cropRect.left, (imageRect.bottom - cropRect.top) * ratio)
                    val newWidth = (cropRect.width() + dx).coerceIn(minOf(corner, maxWidth), maxWidth)
                    cropRect.right = cropRect.left + newWidth
                    cropRect.bottom = cropRect.top + newWidth / ratio
                } else if (resizing) {
                    cropRect.right = (cropRect.right + dx).coerceIn(cropRect.left + corner, imageRect.right)
                    cropRect.bottom = (cropRect.bottom + dy).coerceIn(cropRect.top + corner, imageRect.bottom)
                } else {
                    val mx = dx.coerceIn(imageRect.left - cropRect.left, imageRect.right - cropRect.right)
                    val my = dy.coerceIn(imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom)
                    cropRect.offset(mx, my)
                }
                lastX = event.x
                lastY = event.y
                invalidate()
            }
        }
        return true
    }
}
