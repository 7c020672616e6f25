/*
 * Reads every public static int field of PermissionRequestCode and requires the sorted values to
 * be exactly 100 to 142, each appearing once.
 */
package com.lanvino.common.permission

import org.junit.Assert.assertEquals
import org.junit.Test

class PermissionRequestCodeTest {
    @Test
    fun codesAreDistinctAndRunFrom100To142() {
        val codes = PermissionRequestCode::class.java.fields.map { it.getInt(null) }.sorted()
        assertEquals((100..142).toList(), codes)
    }
}
