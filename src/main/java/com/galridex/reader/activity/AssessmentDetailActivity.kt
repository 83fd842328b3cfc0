/*
 * Holds, in a static field shared across the app, the id of the assessment outside a course that
 * the player submitted last.
 */
package com.galridex.reader.activity

import androidx.appcompat.app.AppCompatActivity

/** The page of an assessment outside a course; the player records here which one was last submitted. */
class AssessmentDetailActivity : AppCompatActivity() {
    companion object {
        /** The id of the assessment submitted last from the player (when it is not part of a course). */
        @JvmField
        var submittedAssessmentId: String? = null
    }
}
