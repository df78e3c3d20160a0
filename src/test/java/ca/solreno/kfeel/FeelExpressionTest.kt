/*
 * Exercises FeelExpression.parse and evaluate through the whole pipeline. Lexical errors from
 * FeelLexer and syntax errors from the parser both surface as FeelParseException, carrying line,
 * column and a caret under the source. Evaluation errors use their own exception types. The
 * remaining cases pin operator precedence, three-valued logic with null, ranges, iteration,
 * indexing and context lookup.
 */
package ca.solreno.kfeel

import ca.solreno.kfeel.api.FeelContext
import ca.solreno.kfeel.api.FeelContextKeyException
import ca.solreno.kfeel.api.FeelExpression
import ca.solreno.kfeel.api.FeelInvalidArgumentException
import ca.solreno.kfeel.api.FeelOperationException
import ca.solreno.kfeel.api.FeelParseException
import ca.solreno.kfeel.api.FeelUndefinedFunctionException
import ca.solreno.kfeel.api.FeelValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FeelExpressionTest {
    /**
     * Context shared by the iteration and indexing cases; the Kotlin list becomes a FEEL list of
     * numbers.
     */
    private val xs = FeelContext.of("xs" to listOf(1, 2, 3))

    /**
     * Returns the thrown exception so a case can read its line, column and message.
     */
    private fun parseError(text: String) = assertFailsWith<FeelParseException> { FeelExpression.parse(text) }

    @Test
    fun `compiles an expression and drops a leading equals sign`() {
        // The leading = and the space after it are both dropped from the kept text.
        val expr = FeelExpression.parse("= 1 + 1")
        assertEquals(FeelValue.Number(2.toBigDecimal()), expr.evaluate())
        assertEquals("1 + 1", expr.getExpressionText())
        assertEquals("FeelExpression(\"1 + 1\")", expr.toString())
    }

    @Test
    fun `lexical and syntax errors carry line, column and caret`() {
        // The string has no closing quote, so the error points at column 1, where the quote
        // opened.
        val unterminated = parseError("\"abc")
        assertEquals(1, unterminated.column)
        assertTrue(unterminated.message.contains("Lexical error: Unterminated string"))
        val hash = parseError("1 # 2")
        // 1 is column 1, the space column 2 and # column 3.
        assertEquals(3, hash.column)
        assertTrue(hash.message.contains("Lexical error: Unexpected character '#'"))
        // Two spaces put the caret under column 3.
        assertTrue(hash.message.contains("Expression: 1 # 2\n  ^"))
        assertTrue(parseError("1 +").message.contains("Unexpected token: EOF"))
        assertTrue(parseError("1 2").message.contains("Unexpected token: NUMBER"))
        // Comparisons do not chain: after 1 < 2, the second < cannot start anything.
        assertTrue(parseError("1 < 2 < 3").message.contains("Unexpected token: LESS_THAN"))
    }

    @Test
    fun `lexer errors report the first bad character, lines counted by newlines`() {
        val bang = parseError("1 +\n 2 ! 3")
        assertEquals(2, bang.line)
        assertEquals(4, bang.column)
        assertTrue(bang.message.contains("Unexpected character '!'"))
    }

    @Test
    fun `parser errors for a missing else and a missing parenthesis`() {
        assertTrue(parseError("if true then 1").message.contains("Expected 'else'"))
        val paren = parseError("(1 + 2")
        assertTrue(paren.message.contains("Expected ')' after expression"))
        assertTrue(parseError("abs(1").message.contains("Expected ')' after function arguments"))
    }

    @Test
    fun `lexer reads escapes, two-character operators and ranges`() {
        // After Kotlin unescaping, the FEEL text carries backslash escapes, which the lexer turns
        // into a quote, one backslash and a newline.
        assertEquals(FeelValue.Text("a\"b\\c\nd"), eval("\"a\\\"b\\\\c\\nd\""))
        assertEquals(FeelValue.Boolean(true), eval("3 <> 4"))
        assertEquals(FeelValue.Boolean(true), eval("1 != 2 and 2 <= 2 and 3 >= 2"))
        // 1..10 lexes as NUMBER RANGE NUMBER, and the range prints back in bracket form.
        assertEquals("[1..10]", show("[1..10]"))
        assertEquals("1.5", show("0.5 + 1"))
    }

    @Test
    fun `arithmetic, concatenation and null propagation`() {
        assertEquals("7", show("1 + 2 * 3"))
        assertEquals(FeelValue.Text("ab"), eval("\"a\" + \"b\""))
        assertEquals("1024", show("2 ** 10"))
        assertEquals("-1", show("-(3 - 2)"))
        assertEquals("1", show("7 mod 3"))
        // Gives 2, so the minus applies to 7 first and the result takes the divisor's sign: -7 = 3
        // × -3 + 2.
        assertEquals("2", show("-7 mod 3"))
        // Modulo or division by zero gives null instead of throwing.
        assertEquals(FeelValue.Null, eval("1 mod 0"))
        assertEquals(FeelValue.Null, eval("null + 1"))
        assertEquals(FeelValue.Null, eval("1/0"))
    }

    @Test
    fun `comparison and three-valued logic`() {
        val person = FeelContext.of("age" to 25, "country" to "US")
        assertEquals(FeelValue.Boolean(true), eval("age >= 18 and country = \"US\"", person))
        // false and anything is false, and true or anything is true; only an undecided side leaves
        // null.
        assertEquals(FeelValue.Boolean(false), eval("false and null"))
        assertEquals(FeelValue.Boolean(true), eval("null or true"))
        assertEquals(FeelValue.Null, eval("true and null"))
        // The open ( excludes the lower bound 5.
        assertEquals(FeelValue.Boolean(false), eval("5 in (5..10]"))
        assertEquals(FeelValue.Boolean(true), eval("age instance of number", person))
        assertEquals(FeelValue.Boolean(true), eval("age between 18 and 30", person))
        assertEquals(FeelValue.Boolean(true), eval("2 in [1, 2]"))
        // Equality with null is decided, not null: null = null is true, and a number = null is
        // false.
        assertEquals(FeelValue.Boolean(true), eval("null = null"))
        assertEquals(FeelValue.Boolean(false), eval("age = null", person))
        assertEquals(FeelValue.Boolean(true), eval("age != null", person))
        assertEquals(FeelValue.Boolean(true), eval("ok and contains(\"US\", \"U\")", FeelContext.of("ok" to true)))
    }

    @Test
    fun `instance of takes the type names date and time, function and null`() {
        assertEquals(FeelValue.Boolean(true), eval("date and time(\"2020-01-01T10:00:00Z\") instance of date and time"))
        // A date is not a date and time.
        assertEquals(FeelValue.Boolean(false), eval("date(\"2020-01-01\") instance of date and time"))
        assertEquals(FeelValue.Boolean(true), eval("(function(x) x) instance of function"))
        assertEquals(FeelValue.Boolean(true), eval("null instance of null"))
        // A number is not a type name, so parsing fails.
        assertTrue(parseError("1 instance of 2").message.contains("Expected type name after 'instance of'"))
    }

    @Test
    fun `control flow with if, for and quantifiers`() {
        assertEquals("[2, 4, 6]", show("for x in xs return x * 2", xs))
        // The first list is the outer loop: 1+10, 1+20, 2+10, 2+20.
        assertEquals("[11, 21, 12, 22]", show("for x in [1, 2], y in [10, 20] return x + y"))
        assertEquals(FeelValue.Boolean(true), eval("some x in xs satisfies x > 2", xs))
        assertEquals(FeelValue.Boolean(false), eval("every x in xs satisfies x > 2", xs))
        assertEquals(FeelValue.Text("big"), eval("if 5 > 3 then \"big\" else \"small\""))
    }

    @Test
    fun `lists, ranges and contexts`() {
        // Indexes count from 1, and negative ones count from the end, so -1 is the last item.
        assertEquals("3", show("xs[-1]", xs))
        assertEquals("1", show("xs[1]", xs))
        // A Boolean filter keeps the items for which item > 1 holds.
        assertEquals("[2, 3]", show("xs[item > 1]", xs))
        // A numeric expression works as an index: i + 1 = 2 picks the second item.
        assertEquals("2", show("xs[i + 1]", FeelContext.of("xs" to listOf(1, 2, 3), "i" to 1)))
        // A key containing a space is written in quotes.
        assertEquals("1", show("{a: 1, \"b c\": 2}.a"))
        // A Kotlin map becomes a context whose keys are read with a dot.
        assertEquals(FeelValue.Text("Ann"), eval("p.name", FeelContext.of("p" to mapOf("name" to "Ann"))))
    }

    @Test
    fun `variables come from the context and an unknown name lists the known keys`() {
        val context = FeelContext.from(mapOf("y" to 2))
        assertEquals("3", show("y + 1", context))
        // The exception names the missing key and lists the keys the context does have.
        val error = assertFailsWith<FeelContextKeyException> { eval("x + 1", context) }
        assertEquals("x", error.key)
        assertEquals(setOf("y"), error.availableKeys)
    }

    @Test
    fun `evaluation errors for unknown functions, bad arguments and operand types`() {
        assertFailsWith<FeelUndefinedFunctionException> { eval("foo(1)") }
        // A number where text is needed is an invalid argument, not a null result.
        assertFailsWith<FeelInvalidArgumentException> { eval("contains(\"abc\", 5)") }
        // Multiplying a number by text is an operation error.
        assertFailsWith<FeelOperationException> { eval("1 * \"a\"") }
    }
}
