/*
 * Shows a modal bottom sheet with a title, a description and two action buttons. The sheet opens
 * fully expanded, and its drag handle is drawn inside the content. ctaBottomSheet builds the sheet
 * state and a Boolean flag, then hands the drawing to renderSheetContent, which passes the two
 * click lambdas to yes_no_prompt through invokePrimaryCta and invokeSecondaryCta. A dismiss
 * request goes to onSheetDismiss: a destructive sheet runs the secondary callback, and any other
 * sheet only sets the flag to false.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R

/**
 * isDestructive changes only what a dismiss does; the texts and callbacks reach the prompt the
 * same way in either case.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ctaBottomSheet(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    isDestructive: Boolean = false,
    primaryCtaText: String,
    secondaryCtaText: String,
    onPrimaryCtaClick: () -> Unit,
    onSecondaryCtaClick: () -> Unit,
) {
    rememberModalBottomSheetState()
    val coroutineScope = rememberCoroutineScope()

    // Starts true and is kept across recompositions; onSheetDismiss writes false into it for a
    // non-destructive dismiss.
    val showSheet = remember {
        mutableStateOf(true)
    }
    // Remembered so the same state lasts across recompositions, and the sheet opens fully expanded.
    // Skipping the partial state means it has only expanded and hidden positions.
    val density = LocalDensity.current
    val sheetState =
        remember {
            SheetState(
                skipPartiallyExpanded = true,
                density = density,
                initialValue =
                SheetValue.Expanded,
            )
        }

    // Dismissal is routed through onSheetDismiss, so with isDestructive = true a swipe down or an
    // outside tap acts exactly like pressing the secondary button.
    ModalBottomSheet(
        onDismissRequest = {
            onSheetDismiss(isDestructive, onSecondaryCtaClick, showSheet)
        },
        sheetState = sheetState,
        // The handle is drawn inside the sheet content instead.
        dragHandle = {},
    ) {
        // this is the sheet's ColumnScope, passed as a plain argument because renderSheetContent
        // is not declared as an extension on it.
        renderSheetContent(
            this,
            title,
            description,
            primaryCtaText,
            secondaryCtaText,
            onPrimaryCtaClick,
            onSecondaryCtaClick,
        )
    }
}

private fun setShowSheet(
    showSheet: MutableState<Boolean>,
    value: Boolean,
) {
    showSheet.value = value
}

private fun onSheetDismiss(
    isDestructive: Boolean,
    onSecondaryCtaClick: () -> Unit,
    showSheet: MutableState<Boolean>,
) {
    if (isDestructive) {
        invokeSecondaryCta(onSecondaryCtaClick)
    } else {
        setShowSheet(showSheet, false)
    }
}

/**
 * Both wrappers only invoke the given lambda, so button clicks reach the caller's callbacks
 * unchanged.
 */
private fun invokePrimaryCta(onPrimaryCtaClick: () -> Unit) {
    onPrimaryCtaClick.invoke()
}

private fun invokeSecondaryCta(onSecondaryCtaClick: () -> Unit) {
    onSecondaryCtaClick.invoke()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun renderSheetContent(
    sheetContent: ColumnScope,
    title: String,
    description: String,
    primaryCtaText: String,
    secondaryCtaText: String,
    onPrimaryCtaClick: () -> Unit,
    onSecondaryCtaClick: () -> Unit,
) {
    // A white strip with 28 dp rounded top corners holds the drag handle in place of the empty
    // dragHandle slot; 8 dp above and 16 dp below separate it from the sheet edge and the title.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .padding(top = 8.dp, bottom = 16.dp),
    ) {
        BottomSheetDefaults.DragHandle(
            modifier = Modifier.align(Alignment.Center),
        )
    }
    Column(
        modifier = Modifier.background(Color.White),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 12.dp),
            style =
                TextStyle(
                    color = Color(0xFF1D1B1E),
                    fontSize = 18.sp,
                    fontWeight = FontWeight(700),
                    fontFamily = FontFamily(Font(R.font.manrope_bold)),
                    lineHeight = 24.sp,
                ),
        )
        // The primary text and callback become the yes side of the prompt, and the secondary ones
        // become the no side.
        yes_no_prompt(
            modifier = Modifier,
            description = description,
            yesText = primaryCtaText,
            noText = secondaryCtaText,
            onPrimaryCtaClick = { invokePrimaryCta(onPrimaryCtaClick) },
            onSecondaryCtaClick = { invokeSecondaryCta(onSecondaryCtaClick) },
        )
        // Leaves 24 dp of space below the prompt at the bottom of the sheet.
        Spacer(modifier = Modifier.size(24.dp))
    }
}
