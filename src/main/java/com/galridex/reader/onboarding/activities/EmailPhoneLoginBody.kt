/*
 * Composable body that shows the email chooser with the given emails, forwards a chosen email to
 * the callback, and turns cancel into the activity's back handling.
 */
package com.galridex.reader.onboarding.activities

import androidx.compose.runtime.Composer
import app.emailchooser.EmailChooserScreen
import kotlin.jvm.functions.Function2

class EmailPhoneLoginBody(
    private val onSelected: (String) -> Unit,
    private val emails: List<String>,
    private val activity: EmailPhoneLoginActivity
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // The screen is drawn unless the flag check equals 2 and the composer reports skipping;
        // only then is the group skipped.
        if ((changed and 11) != 2 || !composer.skipping) {
            EmailChooserScreen(
                onEmailSelected = onSelected,
                emails = emails,
                onCancel = { activity.onBackPressed() },
                composer = composer,
                changed = 64
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
