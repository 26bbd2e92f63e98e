/*
 * Tests readPackageFragment on the standard library's built-ins file, which should read as version
 * 1.0.7 with classes, and on a stream announcing version 2.0.0, which should give that version but
 * no fragment.
 */
package metadata

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PackageFragmentReaderTest {
    @Test
    fun readsTheStandardLibraryBuiltIns() {
        val stream = Unit::class.java.classLoader!!.getResourceAsStream("kotlin/kotlin.kotlin_builtins")!!
        val (fragment, version) = stream.readPackageFragment()
        assertEquals(listOf(1, 0, 7), version.toArray().toList())
        assertTrue(fragment!!.class_Count > 0)
    }

    @Test
    fun incompatibleVersionGivesNoFragment() {
        val bytes = ByteArrayOutputStream()
        // The first int, 3, counts the version parts that follow, so 2, 0, 0 come back as the
        // version although no fragment does.
        DataOutputStream(bytes).apply { writeInt(3); writeInt(2); writeInt(0); writeInt(0); write(byteArrayOf(1, 2, 3)) }
        val (fragment, version) = ByteArrayInputStream(bytes.toByteArray()).readPackageFragment()
        assertNull(fragment)
        assertEquals(listOf(2, 0, 0), version.toArray().toList())
    }
}
