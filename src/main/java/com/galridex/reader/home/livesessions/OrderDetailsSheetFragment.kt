/*
 * Shows three strings handed in through the arguments bundle: newInstance stores them under the
 * companion's keys and onCreateView reads them back, so a sheet created any other way fails in
 * requireArguments. Web addresses in the message become clickable spans that call the listener
 * instead of opening on their own. The listener is kept in a plain field, not the bundle, so after
 * the fragment is recreated it must be set again through setListener; until then, taps on links do
 * nothing.
 */
package com.galridex.reader.home.livesessions

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.IdRes
import resources.LayoutRes

/**
 * The sheet shown after a live-session registration: the order id line, a message and a button
 * with the session's next action that closes the sheet. Links in the message open through the
 * [Listener].
 */
class OrderDetailsSheetFragment : BottomSheetDialogFragment() {

    /** The landing page that opened this sheet; it opens the links of the message. */
    interface Listener {
        fun onOpenUrl(url: String, title: String)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutRes.sheet_order_details, container, false)
        val args = requireArguments()
        view.findViewById<TextView>(IdRes.order_id_text).text = args.getString(ARG_ORDER_MESSAGE)
        view.findViewById<TextView>(IdRes.message_text).apply {
            text = args.getString(ARG_TEXT)
            routeLinksToListener(this)
        }
        view.findViewById<Button>(IdRes.action_button).apply {
            text = args.getString(ARG_BUTTON_LABEL)
            // The button only closes the sheet; the caller chooses nothing but its label.
            setOnClickListener { dismiss() }
        }
        return view
    }

    /** Makes the web links in [textView] open through the listener, titled by their text. */
    private fun routeLinksToListener(textView: TextView) {
        val text = SpannableString(textView.text)
        // addLinks returns false when it finds no web address; the text then stays as set, and no
        // movement method is installed.
        if (!Linkify.addLinks(text, Linkify.WEB_URLS)) return
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val title = text.subSequence(start, end).toString()
            // The URLSpan is removed so that the ClickableSpan over the same range is the one that
            // handles the tap.
            text.removeSpan(span)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // span.url is the address Linkify built, which can differ from the visible
                    // text (a bare host gets a scheme added), while title keeps the text exactly
                    // as shown.
                    listener?.onOpenUrl(span.url, title)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = text
        // Without LinkMovementMethod the TextView does not pass taps on to the clickable spans.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        private const val ARG_ORDER_MESSAGE = "ORDER_MESSAGE"
        private const val ARG_BUTTON_LABEL = "BUTTON_LABEL"
        private const val ARG_TEXT = "TEXT"

        fun newInstance(orderMessage: String, buttonLabel: String, text: String): OrderDetailsSheetFragment =
            OrderDetailsSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ORDER_MESSAGE, orderMessage)
                    putString(ARG_BUTTON_LABEL, buttonLabel)
                    putString(ARG_TEXT, text)
                }
            }
    }
}
