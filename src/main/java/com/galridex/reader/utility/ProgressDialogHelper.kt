/*
 * Shows and hides a single app-wide progress dialog built from layout_progress_light, either
 * centered or filling the window over progress_background. progressDialog is the shared state:
 * showProgress creates a dialog only while it is null, and dismiss hides it and resets it. Every
 * show therefore needs a matching dismiss before the next one appears. setDialogWidthRatio is a
 * separate helper that sizes any AppCompatDialog to a fraction of the window width.
 */
package com.galridex.reader.utility

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDialog
import resources.ColorRes
import resources.IdRes
import resources.LayoutRes

object ProgressDialogHelper {
    /**
     * Non-null means a dialog was created and not yet dismissed through dismiss(); while set,
     * showProgress does nothing, so repeated calls never stack dialogs.
     */
    private var progressDialog: Dialog? = null

    fun showProgress(activity: Activity, full:Boolean? = false) {
        // A finishing activity cannot host a new window, so the call is skipped.
        if(activity.isFinishing) return
        // Show the dialog
        if(progressDialog == null){
            try {
                progressDialog = Dialog(activity)
                val inflater = LayoutInflater.from(activity)
                // Inflated with a null parent, so the root's layout params are not applied; the
                // window's size is set separately below.
                val dialogView: View = inflater.inflate(LayoutRes.layout_progress_light, null)
                progressDialog?.let {dialog->
                    dialog.setContentView(dialogView)
                    dialog.setCancelable(false)
                    dialog.window!!.setBackgroundDrawable(
                        ColorDrawable(
                            Color.TRANSPARENT
                        )
                    )
                    dialog.show()

                    val layout =  dialogView.findViewById<RelativeLayout>(IdRes.reload_progress_layout)
                    // In full mode the window spans the screen and the layout paints
                    // progress_background. Otherwise the layout background is cleared and only the
                    // dialog's content shows.
                    if (full!!) {
                        dialog.window!!.setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        layout.setBackgroundResource(ColorRes.progress_background)
                        dialog.window!!.setBackgroundDrawable(
                            ColorDrawable(
                                Color.TRANSPARENT
                            )
                        )
                    }
                    else{
                        layout.setBackgroundResource(0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * For example, a ratio of 0.8 on a 1080 px wide window gives 864 px, with the height wrapping
     * content. API 30+ reads currentWindowMetrics bounds; older versions read the default display
     * size.
     */
    fun AppCompatDialog.setDialogWidthRatio(ratio: Float) {
        window?.apply {
            val width: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = windowManager.currentWindowMetrics
                val bounds = metrics.bounds
                width = (bounds.width() * ratio).toInt()
            } else {
                val size = android.graphics.Point()
                windowManager.defaultDisplay.getSize(size)
                width = (size.x * ratio).toInt()
            }
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun dismiss(){
        progressDialog?.let {
            try {
                if (it.isShowing) {
                    it.dismiss()
                }
            } catch (_: Exception) {}
            // Reset also after a dialog that was no longer showing or failed to dismiss, so the
            // next showProgress creates a new one.
            progressDialog = null
        }
    }
}
