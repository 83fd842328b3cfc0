/*
 * Composable content that builds an EmailPhoneLoginBody from the same callback, emails and
 * activity, wraps it with c_2.e, and passes the result to e1_2.a.
 */
package com.galridex.reader.onboarding.activities

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import n0.e1_2
import d1.c_2

class EmailPhoneLoginContent(
    private val onSelected: (String) -> Unit,
    private val emails: List<String>,
    private val activity: EmailPhoneLoginActivity
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // This uses the same skip test as EmailPhoneLoginBody, so both layers recompose or skip
        // under the same flag condition.
        if ((changed and 11) != 2 || !composer.skipping) {
            e1_2.a(null, null, null, c_2.e(-1780990953, true, EmailPhoneLoginBody(onSelected, emails, activity), composer, 54), composer, 3072, 7)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
