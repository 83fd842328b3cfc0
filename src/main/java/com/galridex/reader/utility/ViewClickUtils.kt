/*
 * Wraps the lambda in a SafeClickListener and installs it as the view's click listener.
 */
@file:JvmName("ViewClickUtils")

package com.galridex.reader.utility

import android.view.View

fun View.setCustomClickListener(onCustomClick: (View) -> Unit){
    setOnClickListener( SafeClickListener(
        onSafeCLick = {
            onCustomClick(it)
        }
    ))
}
