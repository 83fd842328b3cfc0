/*
 * Shows a bottom sheet for attaching media to a message, with camera, gallery and file buttons
 * plus a list of up to 20 of the newest images and videos on the device. Every button hands the
 * request to the parent fragment, which must be a MessageFragment, and then closes the sheet. The
 * recent list is queried from MediaStore in onViewCreated and given to an AttachmentPickerAdapter.
 * The send button reads the selection flags from that adapter and queues each selected path on the
 * parent unless the parent's uploadAdapter already holds it. onCreateView must set binding before
 * onViewCreated and loadRecentImages touch it.
 */
package community.ui

import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.loader.content.CursorLoader
import databinding.AttachmentDialogBinding
import app.community.adapters.AttachmentPickerAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import community.blocked.MediaItem
import app.community.media.Analytics2
import app.community.media.AttachmentHelper
import app.community.media.ChannelStore
import app.community.media.MediaPicker
import com.galridex.reader.R
import java.io.File
import com.galridex.reader.utility.showShortToast

class AttachmentChooserDialog : BottomSheetDialogFragment() {
    /**
     * Tag for the debug log of each recent file name.
     */
    private val TAG = "ChooseAttachmentDialogF"
    lateinit var binding: AttachmentDialogBinding
    /**
     * Stays null until loadRecentImages gets past its query, so a send click before then, or after
     * an exception there, does nothing because of the safe calls.
     */
    private var attachmentAdapter: AttachmentPickerAdapter? = null
    companion object{
        /**
         * A null flag leaves the key out of the bundle, and getBoolean then reads false, so the
         * file button stays visible.
         */
        fun newInstance(isFromProfile: Boolean? = null) :AttachmentChooserDialog {
            val frag = AttachmentChooserDialog()
            val args = Bundle()
            if (isFromProfile != null) {
                args.putBoolean("IS_FROM_PROFILE",isFromProfile)
            }
            frag.arguments = args
            return frag
        }
    }
    override fun getTheme()= R.style.CustomBottomSheetDialog
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.dialog_choose_attachment, parent, false
            )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a stored true hides the file button; false or a missing key keeps it.
        arguments?.getBoolean("IS_FROM_PROFILE")?.let {
            if(it){
                binding.fileButton.visibility = View.GONE
            }
        }
        binding.cameraButton.setOnClickListener {
            // The cast throws unless the sheet was shown by a MessageFragment, so every button
            // assumes that parent.
            MediaPicker.handleMediaRequest(parentFragment as MessageFragment,MediaPicker.getCameraRequestCode())
            dismiss()
        }
        binding.fileButton.setOnClickListener {
            (parentFragment as MessageFragment).requestStoragePermission(false)
            dismiss()
        }
        binding.galleryButton.setOnClickListener {
            MediaPicker.handleMediaRequest(parentFragment as MessageFragment,MediaPicker.getStorageRequestCode())
            dismiss()
        }
        binding.sendButton.setOnClickListener {
            // Selected items are gathered first, so the upload loop below sees a fixed list even
            // if the adapter changes.
            attachmentAdapter?.getItems()?.let { attachmentModel ->
                val selectedItems = arrayListOf<MediaItem>()
                for (item in attachmentModel) {
                    if (item.isSelected) {
                        selectedItems.add(item)
                    }
                }

                for (selection in selectedItems) {
                    // Logs a type key from the path and the file size in bytes; File.length gives
                    // 0 for a missing file.
                    Analytics2.logUpload(AttachmentHelper.typeKeyOf(selection.path),File(selection.path).length())
                    val uploadAdapter = (parentFragment as MessageFragment).uploadAdapter
                    // Paths are compared as exact strings, so the same file reached by another
                    // path counts as new.
                    val containsSelection = uploadAdapter?.getItems()?.find{ it.path?.equals(selection.path) == true }
                    if(containsSelection == null) {
                        (parentFragment as MessageFragment).addAndUploadAttachment(selection.path)
                    }else{
                        // A duplicate shows a toast and closes the sheet, while a new path is
                        // queued without closing it.
                        showShortToast("Image already added")
                        dismiss()
                    }
                }
            }
        }
        loadRecentImages()
    }
    fun loadRecentImages() {
        try {
            val list = ArrayList<MediaItem>()
            val proj = arrayOf(MediaStore.Files.FileColumns.DATA)
            // Queries the shared "external" volume of the Files table, which covers every media
            // type.
            val uri: Uri = MediaStore.Files.getContentUri("external")
            val cursorLoader = CursorLoader(
                requireContext(),
                uri,
                proj,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        + " OR "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")

            // loadInBackground runs the query on the calling thread, which here is the one running
            // onViewCreated.
            val cursor = cursorLoader.loadInBackground()
            // A cursor with zero rows hides both the list and its title. The adapter is still
            // built below with an empty list.
            if(cursor?.count !=0) {
                // Only the 20 most recent media files are listed
                while (cursor?.moveToNext() == true && list.size < 20) {

                    val columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                    val absolutePathOfImage = cursor.getString(columnIndexData)

                    var imageName = absolutePathOfImage
                    if (absolutePathOfImage != null) {
                        // Takes the text after the last slash, so "/sdcard/DCIM/a.jpg" gives
                        // "a.jpg". The result is used only in the log.
                        imageName = absolutePathOfImage.substring(
                            absolutePathOfImage.lastIndexOf("/") + 1, absolutePathOfImage.length
                        )
                    }
                    Log.d(TAG, "getRecentImages: $imageName")
                    // Video rows get the same "image" label, and a null path is added as it is.
                    list.add(MediaItem(absolutePathOfImage, "image"))

                }
            }else{
                binding.recentRecycler.visibility = View.GONE
                binding.recentTitle.visibility = View.GONE
            }
            cursor?.close()

            // The dialog itself is passed to the adapter along with the list.
            attachmentAdapter =  AttachmentPickerAdapter(requireActivity() as AppCompatActivity,list,this)
            binding.recentRecycler.adapter = attachmentAdapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
