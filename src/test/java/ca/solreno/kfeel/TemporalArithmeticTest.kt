/*
 * Checks arithmetic and comparison on dates, times, date-times and durations. The cases cover
 * month ends, leap years and time-based durations applied to dates. They also take a date
 * difference with the default time zone changed.
 */
package ca.solreno.kfeel

import ca.solreno.kfeel.api.FeelValue
import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals

class TemporalArithmeticTest {
    @Test
    fun `dates, times and date-times with durations`() {
        // 2020 is a leap year, so one month after 31 January clamps to 29 February.
        assertEquals("2020-02-29", show("date(\"2020-01-31\") + duration(\"P1M\")"))
        assertEquals("PT1H", show("time(\"10:00:00\") - time(\"09:00:00\")"))
        // Going back a month lands on 31 December, which exists, so nothing is clamped.
        assertEquals("2019-12-31", show("date(\"2020-01-31\") - duration(\"P1M\")"))
        assertEquals("11:30", show("time(\"10:00:00\") + duration(\"PT1H30M\")"))
        assertEquals("08:00", show("time(\"10:00:00\") - duration(\"PT2H\")"))
        val at = "date and time(\"2020-01-31T10:00:00Z\")"
        assertEquals("2020-02-29T10:00Z", show("$at + duration(\"P1M\")"))
        assertEquals("2020-01-31T11:00Z", show("$at + duration(\"PT1H\")"))
        assertEquals("2019-01-31T10:00Z", show("$at - duration(\"P1Y\")"))
        assertEquals("2020-01-31T09:00Z", show("$at - duration(\"PT1H\")"))
        // One day apart in UTC prints as 24 hours, not as P1D.
        assertEquals("PT24H", show("$at - date and time(\"2020-01-30T10:00:00Z\")"))
        assertEquals(
            FeelValue.Boolean(true),
            eval("date(\"2020-01-01\") < date(\"2020-01-02\") and time(\"09:00:00\") < time(\"10:00:00\") and $at > date and time(\"2020-01-30T10:00:00Z\")")
        )
    }

    @Test
    fun `a date plus or minus a time-based duration keeps the date`() {
        assertEquals("2020-01-03", show("date(\"2020-01-01\") + duration(\"PT48H\")"))
        // 36 hours adds one day, and the leftover 12 hours are dropped.
        assertEquals("2020-01-02", show("date(\"2020-01-01\") + duration(\"PT36H\")"))
        assertEquals("2020-02-29", show("date(\"2020-03-01\") - duration(\"PT24H\")"))
    }

    @Test
    fun `two dates differ by whole days across a clock change`() {
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"))
            // Toronto moves its clocks within this span, so one day has 23 hours, yet the
            // difference still counts each whole day as 24 hours.
            assertEquals("PT48H", show("date(\"2020-03-09\") - date(\"2020-03-07\")"))
        } finally {
            // Restores the JVM default zone so later tests run with their usual zone.
            TimeZone.setDefault(zone)
        }
    }
}
