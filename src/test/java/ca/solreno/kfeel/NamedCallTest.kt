/*
 * Checks calls that name their arguments, including multi-word parameter names. An unknown
 * function fails the same way with names as without.
 */
package ca.solreno.kfeel

import ca.solreno.kfeel.api.FeelExpression
import ca.solreno.kfeel.api.FeelUndefinedFunctionException
import ca.solreno.kfeel.api.FeelValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class NamedCallTest {
    @Test
    fun `named arguments are passed in the order written`() {
        // start position 3 keeps everything from the third character on: cdef.
        val result = FeelExpression.parse("substring(string: \"abcdef\", start position: 3)").evaluate()
        assertEquals(FeelValue.Text("cdef"), result)
    }

    @Test
    fun `a named call to an unknown function is undefined`() {
        assertFailsWith<FeelUndefinedFunctionException> {
            FeelExpression.parse("foo(a: 1)").evaluate()
        }
    }
}
