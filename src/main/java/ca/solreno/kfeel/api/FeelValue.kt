package ca.solreno.kfeel.api

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.Period
import java.time.ZonedDateTime

/**
 * A type-safe representation of FEEL values.
 * All FEEL values are immutable.
 */
sealed class FeelValue {
    /** A numeric value using BigDecimal for exact decimal arithmetic */
    data class Number(val value: BigDecimal) : FeelValue() {
        /**
         * Plain form avoids scientific notation, so 1E+3 prints as 1000.
         */
        override fun toString(): String = value.toPlainString()
    }

    /** A string/text value */
    data class Text(val value: String) : FeelValue() {
        /**
         * The text is wrapped in single quotes without escaping, so a value containing a quote
         * prints ambiguously.
         */
        override fun toString(): String = "'$value'"
    }

    /** A boolean value */
    data class Boolean(val value: kotlin.Boolean) : FeelValue() {
        override fun toString(): String = value.toString()
    }

    /** The null value */
    object Null : FeelValue() {
        override fun toString(): String = "null"
    }

    /** A date value */
    data class Date(val value: LocalDate) : FeelValue() {
        override fun toString(): String = value.toString()
    }

    /** A time value */
    data class Time(val value: LocalTime) : FeelValue() {
        override fun toString(): String = value.toString()
    }

    /** A date-time value with timezone */
    data class DateTime(val value: ZonedDateTime) : FeelValue() {
        override fun toString(): String = value.toString()
    }

    /**
     * A duration value.
     * FEEL distinguishes two kinds of durations:
     * - Days/time duration: based on java.time.Duration
     * - Years/months duration: based on java.time.Period
     * Only one field should be non-null.
     */
    data class Duration(
        val dayTimeDuration: java.time.Duration?,
        val yearMonthDuration: Period?
    ) : FeelValue() {
        override fun toString(): String {
            // The day-time part wins if both fields are set, and an all-null duration prints as
            // zero days.
            return when {
                dayTimeDuration != null -> dayTimeDuration.toString()
                yearMonthDuration != null -> yearMonthDuration.toString()
                else -> "P0D"
            }
        }
    }

    /** A list of values */
    data class List(val elements: kotlin.collections.List<FeelValue>) : FeelValue() {
        override fun toString(): String = elements.joinToString(", ", "[", "]")
    }

    /** A context (map) of values */
    data class Context(val entries: Map<String, FeelValue>) : FeelValue() {
        override fun toString(): String =
            entries.entries.joinToString(", ", "{", "}") { "'${it.key}': ${it.value}" }
    }

    /** A range value */
    data class Range(
        val start: FeelValue,
        val end: FeelValue,
        val startInclusive: kotlin.Boolean,
        val endInclusive: kotlin.Boolean
    ) : FeelValue() {
        override fun toString(): String {
            val startBracket = if (startInclusive) "[" else "("
            val endBracket = if (endInclusive) "]" else ")"
            // Bounds print with their own toString, so a text bound appears quoted, as ['a'..'z'].
            return "$startBracket$start..$end$endBracket"
        }
    }

    /** A function value */
    data class Function(
        val name: String,
        val parameters: kotlin.collections.List<String>,
        val body: (kotlin.collections.List<FeelValue>) -> FeelValue
    ) : FeelValue() {
        /**
         * Only the parameter list is shown; name and body are omitted, and data-class equality
         * compares the body lambda by identity.
         */
        override fun toString(): String = "function($parameters)"
    }

    /**
     * Converts this FeelValue to a Kotlin value for use in pattern matching or conversion.
     */
    fun toKotlin(): Any? = when (this) {
        is Number -> value
        is Text -> value
        is Boolean -> value
        is Null -> null
        is Date -> value
        is Time -> value
        is DateTime -> value
        is Duration -> dayTimeDuration ?: yearMonthDuration
        is List -> elements.map { it.toKotlin() }
        is Context -> entries.mapValues { it.value.toKotlin() }
        is Range -> this // Keep as FeelValue
        is Function -> this // Keep as FeelValue
    }

    /**
     * Returns true if this is a null value.
     */
    val isNull: kotlin.Boolean get() = this is Null

    /**
     * Inline helper for safe type extraction when T is known at compile time.
     */
    inline fun <reified T> asType(): T {
        // Range and Function convert to themselves, so asType can only yield them when T is the
        // FeelValue subclass itself.
        val kotlinValue = toKotlin()
        if (kotlinValue !is T) {
            // A null result only passes when T is Void, and then Unit is returned cast to T rather
            // than null; any other mismatch, including Null for a nullable T, throws.
            if (kotlinValue == null && T::class.java == Void::class.java) return Unit as T
            throw FeelTypeException(T::class.simpleName ?: "Unknown", this::class.simpleName ?: "Unknown", kotlinValue)
        }
        return kotlinValue
    }

    companion object {
        /**
         * Creates a FeelValue from a Kotlin value.
         */
        fun from(value: Any?): FeelValue = when (value) {
            // Null must come first, since the later type checks cannot match a null value.
            null -> Null
            is FeelValue -> value
            is kotlin.Boolean -> Boolean(value)
            is String -> Text(value)
            is Int -> Number(value.toBigDecimal())
            is Long -> Number(value.toBigDecimal())
            is Double -> Number(value.toBigDecimal())
            is Float -> Number(value.toDouble().toBigDecimal())
            is BigDecimal -> Number(value)
            is LocalDate -> Date(value)
            is LocalTime -> Time(value)
            is ZonedDateTime -> DateTime(value)
            is java.time.Duration -> Duration(dayTimeDuration = value, yearMonthDuration = null)
            is Period -> Duration(dayTimeDuration = null, yearMonthDuration = value)
            is kotlin.collections.List<*> -> List(value.map { from(it) })
            // Keys of any type are turned into their string form
            is Map<*, *> -> Context(value.entries.associate { it.key.toString() to from(it.value) })
            else -> throw FeelTypeException("FeelValue", value::class.simpleName ?: "Unknown", value)
        }
    }
}
