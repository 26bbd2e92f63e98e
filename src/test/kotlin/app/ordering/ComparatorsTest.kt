/*
 * Checks that the natural and reverse order comparators sort Comparable values ascending and
 * descending, and that reversing either one returns the other object itself.
 */
package app.ordering

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ComparatorsTest {
    /**
     * The unchecked cast gives the Ints the Comparable<Any> element type that both comparators
     * sort.
     */
    @Suppress("UNCHECKED_CAST")
    private val values = listOf(3, 1, 2) as List<Comparable<Any>>

    @Test
    fun naturalAndReverseOrderAreEachOthersReversal() {
        assertEquals(listOf(1, 2, 3), values.sortedWith(NaturalOrderComparator))
        assertEquals(listOf(3, 2, 1), values.sortedWith(ReverseOrderComparator))
        assertSame(ReverseOrderComparator, NaturalOrderComparator.reversed())
        assertSame(NaturalOrderComparator, ReverseOrderComparator.reversed())
    }
}
