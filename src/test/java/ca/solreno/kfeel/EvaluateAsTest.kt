/*
 * Checks evaluateAs, which evaluates and converts the result to the Kotlin type named by the
 * call's type argument. It throws FeelTypeException when the value cannot take that type.
 */
package ca.solreno.kfeel

import ca.solreno.kfeel.api.FeelContext
import ca.solreno.kfeel.api.FeelExpression
import ca.solreno.kfeel.api.FeelTypeException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class EvaluateAsTest {
    @Test
    fun `evaluateAs gives the Kotlin type asked for`() {
        val sum: Int = FeelExpression.parse("x + y").evaluateAs(FeelContext.of("x" to 5, "y" to 3))
        assertEquals(8, sum)
        // 1 / 2 is 0.5, not 0, and comes back as a Double.
        val half: Double = FeelExpression.parse("1 / 2").evaluateAs()
        assertEquals(0.5, half)
        val names: List<String> = FeelExpression.parse("[\"a\", \"b\"]").evaluateAs()
        assertEquals(listOf("a", "b"), names)
        // FEEL null maps to Kotlin null for a nullable type argument.
        assertNull(FeelExpression.parse("null").evaluateAs<Int?>())
    }

    @Test
    fun `evaluateAs of a mismatched type throws`() {
        assertFailsWith<FeelTypeException> { FeelExpression.parse("1 + 1").evaluateAs<String>() }
    }
}
