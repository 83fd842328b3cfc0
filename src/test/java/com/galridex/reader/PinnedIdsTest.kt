/*
 * Checks by reflection that every static Int field in three resource tables holds a resource id
 * whose full name is the app package, the table's resource type and the field's own name. A
 * mismatch names the table and field in the failure message. The final count must equal 352, so
 * adding fields to or removing them from the tables means changing that number as well.
 */
package com.galridex.reader

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier

/** Every number that the code's resource tables write resolves to the resource of that name. */
@RunWith(RobolectricTestRunner::class)
class PinnedIdsTest {
    private val resources = ApplicationProvider.getApplicationContext<Context>().resources

    @Test
    fun eachTableNumberNamesItsResource() {
        val tables = mapOf(
            res.DrawableRes::class.java to "drawable",
            app.resources.DrawableResources::class.java to "drawable",
            app.resources.StringResources::class.java to "string",
        )
        var checked = 0
        for ((table, type) in tables) {
            // Only static Int fields are checked; every other member of a table is skipped.
            for (field in table.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.java }) {
                val id = field.getInt(null)
                assertEquals("${table.simpleName}.${field.name}",
                    "com.galridex.reader:$type/${field.name}", resources.getResourceName(id))
                checked++
            }
        }
        assertEquals(352, checked)
    }
}
