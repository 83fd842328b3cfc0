package com.galridex.reader.customviews

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** A web view inside a scrolling parent; nested scrolling is switched on by its screen. */
class NestedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
