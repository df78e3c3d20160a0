/*
 * Checks FeelValue as seen from Kotlin. Values convert in and out through from, toKotlin and
 * asType, and they print in FEEL form. A FEEL function value can also be called directly through
 * its body.
 */
package ca.solreno.kfeel

import ca.solreno.kfeel.api.FeelTypeException
import ca.solreno.kfeel.api.FeelValue
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FeelValueTest {
    @Test
    fun `a function definition is a value whose body a Kotlin caller invokes`() {
        val function = eval("function(a, b) a * b") as FeelValue.Function
        assertEquals(listOf("a", "b"), function.parameters)
        // The body takes FeelValue arguments in parameter order: 6 × 7 = 42.
        assertEquals(FeelValue.Number(BigDecimal(42)), function.body(listOf(6, 7).map { FeelValue.from(it) }))
    }

    @Test
    fun `values convert from and to Kotlin and print`() {
        val value = FeelValue.from(mapOf("a" to listOf(1)))
        assertEquals("{'a': [1]}", value.toString())
        // Numbers come back as BigDecimal, so 1 returns as BigDecimal(1).
        assertEquals(mapOf("a" to listOf(BigDecimal(1))), value.toKotlin())
        assertEquals("abc", FeelValue.from("abc").asType<String>())
        assertEquals(Duration.ofHours(1), FeelValue.from(Duration.ofHours(1)).toKotlin())
        // The two flags mark each bound closed or open: true prints [ and false prints ).
        assertEquals("[1..3)", FeelValue.Range(FeelValue.from(1), FeelValue.from(3), true, false).toString())
        assertEquals("2020-01-02", FeelValue.from(LocalDate.of(2020, 1, 2)).toString())
        assertTrue(FeelValue.from(null).isNull)
    }

    @Test
    fun `unsupported Kotlin types and mismatched asType throw`() {
        // A plain Any has no FEEL form, so from throws.
        assertFailsWith<FeelTypeException> { FeelValue.from(Any()) }
        assertFailsWith<FeelTypeException> { FeelValue.from(1).asType<String>() }
    }
}
