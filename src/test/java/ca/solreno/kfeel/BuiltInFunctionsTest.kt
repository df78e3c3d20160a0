/*
 * Checks the built-in function library end to end, with each case going through eval or show so
 * the text is lexed, parsed and evaluated as a caller would. show strips trailing zeros from
 * numbers before comparing. The cases pin argument rules: 1-based positions, optional lengths and
 * separate-argument forms. They also pin null results for out-of-range positions, empty lists and
 * unparsable text, and which misuses throw FeelInvalidArgumentException instead of giving null.
 */
package ca.solreno.kfeel

import ca.solreno.kfeel.api.FeelInvalidArgumentException
import ca.solreno.kfeel.api.FeelValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class BuiltInFunctionsTest {
    /**
     * Shared Boolean results, compared by value against what eval returns.
     */
    private val yes = FeelValue.Boolean(true)
    private val no = FeelValue.Boolean(false)

    @Test
    fun `numeric built-ins`() {
        assertEquals("2.57", show("round(2.567, 2)"))
        assertEquals("3", show("abs(-3)"))
        assertEquals("-1", show("ceiling(-1.5)"))
        assertEquals("-2", show("floor(-1.5)"))
        assertEquals("3", show("sqrt(9)"))
        assertEquals(yes, eval("even(-4) and odd(3) and not(even(3.5)) and not(odd(4))"))
        // The result takes the divisor's sign: -7 = 3 × -3 + 2, so the answer is 2 rather than -1.
        assertEquals("2", show("modulo(-7, 3)"))
    }

    @Test
    fun `string built-ins with multi-word names`() {
        assertEquals("5", show("string length(\"hello\")"))
        assertEquals(FeelValue.Text("bc"), eval("substring(\"abc\", 2)"))
        // Positions are 1-based and the third argument is a length, so start 2 with length 2 of
        // abcd gives bc.
        assertEquals(FeelValue.Text("bc"), eval("substring(\"abcd\", 2, 2)"))
        assertEquals(FeelValue.Text("ABC"), eval("upper case(\"abC\")"))
        assertEquals(FeelValue.Text("abc"), eval("lower case(\"abC\")"))
        assertEquals(
            yes,
            eval("contains(\"abc\", \"b\") and starts with(\"abc\", \"a\") and ends with(\"abc\", \"c\")")
        )
        // The FEEL text holds \d+ with its backslash intact. a123 contains digits yet gives false,
        // so the pattern has to match the whole text, not just part of it.
        assertEquals(yes, eval("matches(\"123\", \"\\d+\") and not(matches(\"a123\", \"\\d+\"))"))
        assertEquals(FeelValue.Text("a-b-c"), eval("replace(\"a1b2c\", \"[0-9]\", \"-\")"))
        assertEquals(FeelValue.Text("foo"), eval("substring before(\"foo.bar\", \".\")"))
        assertEquals(FeelValue.Text("bar"), eval("substring after(\"foo.bar\", \".\")"))
        assertEquals(FeelValue.Text(""), eval("substring before(\"foo\", \"x\")"))
        // Empty pieces between adjacent separators are kept, and text items print inside single
        // quotes.
        assertEquals("['a', '', 'b']", show("split(\"a,,b\", \",\")"))
    }

    @Test
    fun `list built-ins`() {
        // Every matching position is returned, counted from 1.
        assertEquals("[2, 4]", show("index of([1,2,3,2], 2)"))
        assertEquals("[1, 2, 3]", show("flatten([[1],[2,[3]]])"))
        assertEquals("3", show("count([1, \"a\", 2])"))
        // count includes the text item while sum skips it: 1 + 2 = 3.
        assertEquals("3", show("sum([1, \"a\", 2])"))
        assertEquals("2", show("mean([1, 2, 3])"))
        assertEquals("1", show("min([3, 1, 2])"))
        // max also accepts its items as separate arguments instead of one list.
        assertEquals("3", show("max(3, 1, 2)"))
        assertEquals("[1, 2, 3]", show("append(concatenate([1], [2]), 3)"))
        assertEquals("[1, 2]", show("distinct values([1, 2, 1])"))
        assertEquals("[1, 2, 3]", show("sort([3, 1, 2])"))
        assertEquals("[3, 2, 1]", show("reverse([1, 2, 3])"))
        // Start position 2, length 1.
        assertEquals("[2]", show("sublist([1, 2, 3], 2, 1)"))
        assertEquals("[1, 9, 2]", show("insert before([1, 2], 2, 9)"))
        // The 2 is a position, not a value; remove([1], 2) further down gives null for the same
        // reason.
        assertEquals("[1, 3]", show("remove([1, 2, 3], 2)"))
        // The 2 shared by both lists appears once.
        assertEquals("[1, 2, 3]", show("union([1, 2], [2, 3])"))
    }

    @Test
    fun `empty and non-numeric lists`() {
        // An empty sum is 0, but mean has no value to give and returns null, as does max over a
        // list with no numbers.
        assertEquals("0", show("sum([])"))
        assertEquals(FeelValue.Null, eval("mean([])"))
        assertEquals(FeelValue.Null, eval("max([\"a\"])"))
    }

    @Test
    fun `conversion built-ins`() {
        assertEquals("13.5", show("number(\"12.5\") + 1"))
        assertEquals(FeelValue.Text("abc"), eval("string(\"abc\")"))
        assertEquals(FeelValue.Text("12"), eval("string(12)"))
        // Zero seconds are dropped from the printed time.
        assertEquals("10:30", show("time(\"10:30:00\")"))
        // The printed form drops zero seconds and writes the UTC offset as Z.
        assertEquals("2020-01-02T03:04Z", show("date and time(\"2020-01-02T03:04:00Z\")"))
        assertEquals("PT2H", show("duration(\"PT2H\")"))
        assertEquals("P1Y2M", show("duration(\"P1Y2M\")"))
        // Scale 2 keeps two fraction digits: 1.235 becomes 1.24.
        assertEquals("1.24", show("decimal(1.235, 2)"))
    }

    @Test
    fun `unparsable text converts to null`() {
        // Each text is bad in a different way: a non-date, hour 25, an unknown unit letter, a
        // grouping comma, and a date-time with no zone. All must give null rather than an
        // exception.
        for (text in listOf(
            "date(\"nope\")", "time(\"25:00\")", "duration(\"P1X\")", "number(\"1,000\")",
            "date and time(\"2020-01-02T03:04:00\")"
        )) {
            assertEquals(FeelValue.Null, eval(text), text)
        }
    }

    @Test
    fun `boolean built-ins`() {
        assertEquals(no, eval("all([true,false])"))
        // An empty list gives false here.
        assertEquals(no, eval("all([])"))
        assertEquals(yes, eval("any([false, true])"))
        assertEquals(yes, eval("not(false)"))
        // not passes null through instead of treating it as false.
        assertEquals(FeelValue.Null, eval("not(null)"))
    }

    @Test
    fun `temporal built-ins`() {
        // Day and month names come back in lower case.
        assertEquals(FeelValue.Text("saturday"), eval("day of week(date(\"2026-12-12\"))"))
        assertEquals(yes, eval("now() instance of datetime and today() instance of date"))
        val at = "date and time(\"2026-12-12T10:30:15Z\")"
        assertEquals(FeelValue.Text("december"), eval("month of year($at)"))
        // ISO weeks: 1 January 2027 is a Friday, so it still falls in week 53 of 2026.
        assertEquals("53", show("week of year(date(\"2027-01-01\"))"))
        // 2026 is not a leap year: 334 days through November plus 12 gives 346.
        assertEquals("346", show("day of year($at)"))
        assertEquals("[2026, 12, 12, 10, 30, 15]", show("[year($at), month($at), day($at), hour($at), minute($at), second($at)]"))
        assertEquals("10", show("hour(time(\"10:00:00\"))"))
    }

    @Test
    fun `context built-ins`() {
        assertEquals("1", show("get value({a: 1}, \"a\")"))
        assertEquals(FeelValue.Null, eval("get value({a: 1}, \"b\")"))
        // Each entry becomes a context with a key field and a value field.
        assertEquals("[{'key': 'a', 'value': 1}]", show("get entries({a: 1})"))
    }

    @Test
    fun `a start outside the text or list gives null`() {
        // Positions 4 and 0 fall outside the three characters of abc, 3 is past a two-item list,
        // and 2 is past a one-item list.
        for (text in listOf("substring(\"abc\", 4)", "substring(\"abc\", 0)", "sublist([1, 2], 3)", "remove([1], 2)")) {
            assertEquals(FeelValue.Null, eval(text), text)
        }
    }

    @Test
    fun `a wrong argument count or type is an invalid argument`() {
        // Two cases pass too many arguments and four pass a wrong type; each must throw rather
        // than give null.
        for (text in listOf("abs(1, 2)", "now(1)", "abs(\"a\")", "upper case(1)", "count(1)", "day of week(1)")) {
            assertFailsWith<FeelInvalidArgumentException>(text) { eval(text) }
        }
    }
}
