/*
 * Shows a full-screen, swipeable viewer for the image attachments of one message. onCreate reads
 * the "ASSETS" list, keeps only entries whose file name is an image, and opens the pager at the
 * "POSITION" extra. The "MESSAGE" extra supplies the sender's name, avatar and time text. The
 * close, next and previous buttons act on the same pager, and destroying the screen logs a "photo"
 * screen view.
 */
package com.community.activities

import adapters.ImagePagerAdapter
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.viewpager.widget.ViewPager
import com.galridex.reader.community.Assets
import com.galridex.reader.community.MessageModel
import com.galridex.reader.R
import databinding.ActivityImagesBinding
import time.TimeAgo
import app.community.media.AttachmentHelper
import app.community.media.Analytics2
import app.community.media.ChannelStore
import app.community.media.MediaPicker

class ImagesActivity : AppCompatActivity() {

    lateinit var binding: ActivityImagesBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary95)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_images)
        ChannelStore.hideSystemUi(this)

        val data = intent.getParcelableArrayListExtra<Assets>("ASSETS")
        // The pager holds only the filtered images, so "POSITION" is read as an index into this
        // filtered list; a missing ASSETS extra leaves images null.
        val images = data?.filter { AttachmentHelper.isImageFile(it.fileName) }
        val adapter = ImagePagerAdapter(this, images)

        binding.viewPager.adapter = adapter
        binding.viewPager.currentItem = intent.getIntExtra("POSITION", 0)
        binding.viewPager.addOnPageChangeListener(PageChangeListener())

        val message = intent.getParcelableExtra<MessageModel>("MESSAGE")
        binding.timeText.text = message?.createdAt?.run { TimeAgo.format(ChannelStore.parseDate(this)!!.time) }
        binding.nameText.text = message?.sender?.run { ChannelStore.displayName(this) }

        val member = message?.sender
        MediaPicker.loadAvatar(binding.avatarImage, member?.avatarUrl, binding.avatarText, ChannelStore.displayName(message?.sender), member?.id)
        binding.timeText.text = ChannelStore.formatTime(message?.createdAt)

        binding.closeButton.setOnClickListener(::onCloseClicked)
        binding.nextButton.setOnClickListener(::onNextClicked)
        binding.previousButton.setOnClickListener(::onPreviousClicked)
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    /**
     * ViewPager clamps the requested item to the adapter's range, so next on the last image, or
     * previous on the first, leaves the page unchanged.
     */
    private fun onNextClicked(view: View) {
        binding.viewPager.currentItem = binding.viewPager.currentItem + 1
    }

    private fun onPreviousClicked(view: View) {
        binding.viewPager.currentItem = binding.viewPager.currentItem - 1
    }

    override fun onDestroy() {
        super.onDestroy()
        Analytics2.logScreen("photo")
    }

    private class PageChangeListener : ViewPager.SimpleOnPageChangeListener()

}
