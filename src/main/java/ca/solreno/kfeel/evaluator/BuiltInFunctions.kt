/*
 * Registers DMN FEEL built-in functions as lambdas in a map keyed by name. The init block fills
 * the map once through seven register groups, and get reads it. Each lambda first checks its
 * argument count with requireArgs. It then unwraps operands through the asNumber, asString and
 * asList extensions, which throw FeelTypeException on a mismatched variant, and wraps its result
 * in a new FeelValue. Unparseable conversion input and out-of-range positions yield FeelValue.Null
 * rather than throwing.
 */
package ca.solreno.kfeel.evaluator

import ca.solreno.kfeel.api.FeelInvalidArgumentException
import ca.solreno.kfeel.api.FeelTypeException
import ca.solreno.kfeel.api.FeelValue
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.Period
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields

/**
 * DMN FEEL built-in functions.
 */
class BuiltInFunctions {

    /**
     * Keys are the FEEL names exactly as called, including embedded spaces such as "string
     * length". The map is only written during construction.
     */
    private val functions = mutableMapOf<String, (List<FeelValue>) -> FeelValue>()

    /**
     * The group order would matter only if two groups used the same name, because a later register
     * replaces the earlier entry. Every name registered below is distinct.
     */
    init {
        registerNumericFunctions()
        registerStringFunctions()
        registerListFunctions()
        registerConversionFunctions()
        registerBooleanFunctions()
        registerTemporalFunctions()
        registerContextFunctions()
    }

    /**
     * Get a function by name.
     */
    fun get(name: String): ((List<FeelValue>) -> FeelValue)? = functions[name]

    /**
     * This is a plain map put, so registering an existing name silently replaces the earlier
     * function.
     */
    private fun register(name: String, func: (List<FeelValue>) -> FeelValue) {
        functions[name] = func
    }

    // ==================== Numeric Functions ====================

    private fun registerNumericFunctions() {
        register("abs") { args ->
            requireArgs("abs", args, 1)
            val n = args[0].asNumber()
            FeelValue.Number(n.abs())
        }

        register("ceiling") { args ->
            requireArgs("ceiling", args, 1)
            val n = args[0].asNumber()
            // setScale with scale 0 rounds toward positive infinity: 1.2 becomes 2 and -1.2
            // becomes -1.
            FeelValue.Number(n.setScale(0, RoundingMode.CEILING))
        }

        register("floor") { args ->
            requireArgs("floor", args, 1)
            val n = args[0].asNumber()
            // Rounds toward negative infinity: 1.8 becomes 1 and -1.2 becomes -2.
            FeelValue.Number(n.setScale(0, RoundingMode.FLOOR))
        }

        register("round") { args ->
            requireArgs("round", args, 1, 2)
            val n = args[0].asNumber()
            // The optional second argument gives the digits kept after the point. toInt truncates
            // a fractional scale, so 1.9 acts as 1, and a negative scale rounds left of the point.
            val scale = if (args.size > 1) args[1].asNumber().toInt() else 0
            // HALF_UP rounds ties away from zero: 2.5 gives 3, -2.5 gives -3, and round(1.235, 2)
            // gives 1.24.
            FeelValue.Number(n.setScale(scale, RoundingMode.HALF_UP))
        }

        register("sqrt") { args ->
            requireArgs("sqrt", args, 1)
            val n = args[0].asNumber()
            // The value passes through double, so the result carries at most double precision;
            // sqrt(2) gives 1.4142135623730951.
            FeelValue.Number(BigDecimal.valueOf(Math.sqrt(n.toDouble())))
        }

        register("even") { args ->
            requireArgs("even", args, 1)
            val n = args[0].asNumber()
            // remainder keeps the dividend's sign, so -4 leaves 0 and counts as even. compareTo
            // ignores scale, so a remainder of 0.00 from 4.00 still equals zero.
            FeelValue.Boolean(n.remainder(BigDecimal.valueOf(2)).compareTo(BigDecimal.ZERO) == 0)
        }

        register("odd") { args ->
            requireArgs("odd", args, 1)
            val n = args[0].asNumber()
            FeelValue.Boolean(n.remainder(BigDecimal.valueOf(2)).compareTo(BigDecimal.ZERO) != 0)
        }

        register("modulo") { args ->
            requireArgs("modulo", args, 2)
            val a = args[0].asNumber()
            val b = args[1].asNumber()
            // The result takes the divisor's sign (-7 mod 3 gives 2); the floor division throws
            // ArithmeticException when b is zero.
            FeelValue.Number(floorMod(a, b))
        }
    }

    // ==================== String Functions ====================

    private fun registerStringFunctions() {
        register("string length") { args ->
            requireArgs("string length", args, 1)
            val s = args[0].asString()
            // Counts UTF-16 code units, as Kotlin String.length does.
            FeelValue.Number(BigDecimal(s.length))
        }

        register("upper case") { args ->
            requireArgs("upper case", args, 1)
            FeelValue.Text(args[0].asString().uppercase())
        }

        register("lower case") { args ->
            requireArgs("lower case", args, 1)
            FeelValue.Text(args[0].asString().lowercase())
        }

        register("substring") { args ->
            requireArgs("substring", args, 2, 3)
            val s = args[0].asString()
            // Position 1 maps to index 0.
            val start = args[1].asNumber().toInt() - 1 // DMN uses 1-based indices
            // Without a length, the rest of the string from start is taken.
            val length = if (args.size > 2) args[2].asNumber().toInt() else s.length - start

            // A position of zero or below, or one past the last character, yields Null instead of
            // throwing.
            if (start < 0 || start >= s.length) {
                FeelValue.Null
            } else {
                // minOf clamps an overlong length: substring("abc", 2, 10) has start 1 and end
                // min(11, 3) = 3, giving "bc".
                val end = minOf(start + length, s.length)
                FeelValue.Text(s.substring(start, end))
            }
        }

        register("contains") { args ->
            requireArgs("contains", args, 2)
            val s = args[0].asString()
            val substring = args[1].asString()
            // This is a literal test, not a regex, so an empty substring always gives true.
            FeelValue.Boolean(s.contains(substring))
        }

        register("starts with") { args ->
            requireArgs("starts with", args, 2)
            val s = args[0].asString()
            val prefix = args[1].asString()
            FeelValue.Boolean(s.startsWith(prefix))
        }

        register("ends with") { args ->
            requireArgs("ends with", args, 2)
            val s = args[0].asString()
            val suffix = args[1].asString()
            FeelValue.Boolean(s.endsWith(suffix))
        }

        register("matches") { args ->
            requireArgs("matches", args, 2)
            val s = args[0].asString()
            val pattern = args[1].asString()
            // The pattern is compiled as a Kotlin Regex on each call, and matches needs the whole
            // input to match, so matches("abc", "b") is false.
            FeelValue.Boolean(Regex(pattern).matches(s))
        }

        register("replace") { args ->
            requireArgs("replace", args, 3)
            val s = args[0].asString()
            val pattern = args[1].asString()
            val replacement = args[2].asString()
            // Every match is replaced. The replacement follows Kotlin Regex rules, so "$1" inserts
            // the first group and a backslash escapes.
            FeelValue.Text(s.replace(Regex(pattern), replacement))
        }

        register("substring before") { args ->
            requireArgs("substring before", args, 2)
            val s = args[0].asString()
            val marker = args[1].asString()
            val index = s.indexOf(marker)
            // A missing marker gives the empty string, not Null. An empty marker is found at index
            // 0, so the result is also "".
            FeelValue.Text(if (index == -1) "" else s.substring(0, index))
        }

        register("substring after") { args ->
            requireArgs("substring after", args, 2)
            val s = args[0].asString()
            val marker = args[1].asString()
            val index = s.indexOf(marker)
            // Only the first occurrence counts: "a-b-c" with "-" finds index 1 and gives "b-c".
            FeelValue.Text(if (index == -1) "" else s.substring(index + marker.length))
        }

        register("split") { args ->
            requireArgs("split", args, 2)
            val s = args[0].asString()
            val delimiter = args[1].asString()
            // The delimiter is literal, and adjacent delimiters give empty parts: "a,,b" split on
            // "," gives ["a", "", "b"].
            val parts = s.split(delimiter)
            FeelValue.List(parts.map { FeelValue.Text(it) })
        }
    }

    // ==================== List Functions ====================

    private fun registerListFunctions() {
        register("count") { args ->
            requireArgs("count", args, 1)
            val list = args[0].asList()
            // Every element counts, whatever its type.
            FeelValue.Number(BigDecimal(list.size))
        }

        register("sum") { args ->
            requireArgs("sum", args, 1)
            val list = args[0].asList()
            // Non-number elements are skipped rather than rejected, and an empty list sums to 0.
            val sum = list.fold(BigDecimal.ZERO) { acc, v ->
                if (v is FeelValue.Number) acc + v.value else acc
            }
            FeelValue.Number(sum)
        }

        register("mean") { args ->
            requireArgs("mean", args, 1)
            val list = args[0].asList()
            // An empty list, or one without any numbers, gives Null. Other elements are left out
            // of both the sum and the divisor, so [1, "x", 2] gives 1.5.
            if (list.isEmpty()) FeelValue.Null
            else {
                val numbers = list.filterIsInstance<FeelValue.Number>()
                if (numbers.isEmpty()) FeelValue.Null
                else {
                    val sum = numbers.fold(BigDecimal.ZERO) { acc, v -> acc + v.value }
                    // Dividing to scale 34 means the result always has 34 decimal places, even for
                    // an exact mean such as 1.5.
                    FeelValue.Number(sum.divide(BigDecimal(numbers.size), 34, RoundingMode.HALF_UP))
                }
            }
        }

        register("min") { args ->
            requireArgs("min", args, 1, Int.MAX_VALUE)
            // A single list argument is searched element by element; otherwise the arguments
            // themselves are the candidates. So min(3, 1, 2) and min([3, 1, 2]) both give 1.
            // Non-numbers are dropped, and Null results when none remain.
            val numbers = if (args.size == 1 && args[0] is FeelValue.List) {
                args[0].asList().filterIsInstance<FeelValue.Number>()
            } else {
                args.filterIsInstance<FeelValue.Number>()
            }
            // The original Number is returned with its scale intact; on ties the first one wins.
            numbers.minByOrNull { it.value } ?: FeelValue.Null
        }

        register("max") { args ->
            requireArgs("max", args, 1, Int.MAX_VALUE)
            // Same argument handling as min.
            val numbers = if (args.size == 1 && args[0] is FeelValue.List) {
                args[0].asList().filterIsInstance<FeelValue.Number>()
            } else {
                args.filterIsInstance<FeelValue.Number>()
            }
            numbers.maxByOrNull { it.value } ?: FeelValue.Null
        }

        register("append") { args ->
            requireArgs("append", args, 2)
            val list = args[0].asList()
            val item = args[1]
            // The item is added as a single element even when it is a list: append([1], [2]) gives
            // [1, [2]].
            FeelValue.List(list + item)
        }

        register("concatenate") { args ->
            requireArgs("concatenate", args, 1, Int.MAX_VALUE)
            // Every argument must be a list, because asList throws on any other variant. Lists are
            // joined one level deep.
            val result = args.flatMap { it.asList() }
            FeelValue.List(result)
        }

        register("distinct values") { args ->
            requireArgs("distinct values", args, 1)
            val list = args[0].asList()
            // Duplicates are found with FeelValue equality, and the first occurrence keeps its
            // position.
            FeelValue.List(list.distinct())
        }

        register("flatten") { args ->
            requireArgs("flatten", args, 1)
            val list = args[0].asList()

            // Recurses to any depth: [1, [2, [3]], []] becomes [1, 2, 3], and empty inner lists
            // vanish.
            fun flattenRecursive(items: List<FeelValue>): List<FeelValue> {
                return items.flatMap { item ->
                    if (item is FeelValue.List) flattenRecursive(item.elements)
                    else listOf(item)
                }
            }

            FeelValue.List(flattenRecursive(list))
        }

        register("sort") { args ->
            requireArgs("sort", args, 1)
            val list = args[0].asList()
            // Only numeric elements are kept and sorted
            val numbers = list.filterIsInstance<FeelValue.Number>()
            // sortedBy is stable and ascending by BigDecimal comparison.
            FeelValue.List(numbers.sortedBy { it.value })
        }

        register("reverse") { args ->
            requireArgs("reverse", args, 1)
            val list = args[0].asList()
            FeelValue.List(list.reversed())
        }

        register("sublist") { args ->
            requireArgs("sublist", args, 2, 3)
            val list = args[0].asList()
            val start = args[1].asNumber().toInt() - 1 // 1-based
            // As in substring, the default length runs to the end, and position 1 is the first
            // element.
            val length = if (args.size > 2) args[2].asNumber().toInt() else list.size - start

            if (start < 0 || start >= list.size) FeelValue.Null
            else {
                // An overlong length is clamped to the list's end.
                val end = minOf(start + length, list.size)
                FeelValue.List(list.subList(start, end))
            }
        }

        register("insert before") { args ->
            requireArgs("insert before", args, 3)
            // toMutableList makes a new list, so the add below leaves the argument's list
            // unchanged.
            val list = args[0].asList().toMutableList()
            val position = args[1].asNumber().toInt() - 1 // 1-based
            val item = args[2]

            // Positions 1 through size + 1 are valid. The last one appends: insert before([a, b],
            // 3, x) gives [a, b, x].
            if (position < 0 || position > list.size) FeelValue.Null
            else {
                list.add(position, item)
                FeelValue.List(list)
            }
        }

        register("remove") { args ->
            requireArgs("remove", args, 2)
            val list = args[0].asList().toMutableList()
            val position = args[1].asNumber().toInt() - 1 // 1-based

            // Positions 1 through size are valid; anything else gives Null.
            if (position < 0 || position >= list.size) FeelValue.Null
            else {
                list.removeAt(position)
                FeelValue.List(list)
            }
        }

        register("index of") { args ->
            requireArgs("index of", args, 2)
            val list = args[0].asList()
            val match = args[1]

            // Collects every 1-based position whose element equals match, or an empty list if
            // there is none: index of([a, b, a], a) gives [1, 3].
            val indices = list.mapIndexedNotNull { index, item ->
                if (item == match) FeelValue.Number(BigDecimal(index + 1)) else null
            }
            FeelValue.List(indices)
        }

        register("union") { args ->
            requireArgs("union", args, 1, Int.MAX_VALUE)
            val allElements = args.flatMap { it.asList() }
            // The argument lists are joined one level deep, and then duplicates are dropped,
            // keeping first occurrences.
            FeelValue.List(allElements.distinct())
        }
    }

    // ==================== Conversion Functions ====================

    private fun registerConversionFunctions() {
        register("string") { args ->
            requireArgs("string", args, 1)
            // A text converts to itself; toString would wrap it in quotes for display.
            when (val v = args[0]) {
                is FeelValue.Text -> v
                else -> FeelValue.Text(v.toString())
            }
        }

        register("number") { args ->
            requireArgs("number", args, 1)
            // Only Text is accepted, so a Number argument throws FeelTypeException. The BigDecimal
            // parser accepts "1e3" but rejects surrounding spaces, and such failures give Null.
            val s = args[0].asString()
            try {
                FeelValue.Number(BigDecimal(s))
            } catch (e: NumberFormatException) {
                FeelValue.Null
            }
        }

        register("date") { args ->
            requireArgs("date", args, 1)
            val s = args[0].asString()
            try {
                // LocalDate.parse expects ISO form such as "2020-03-15"; any failure gives Null.
                FeelValue.Date(LocalDate.parse(s))
            } catch (e: Exception) {
                FeelValue.Null
            }
        }

        register("time") { args ->
            requireArgs("time", args, 1)
            val s = args[0].asString()
            try {
                // Parses ISO local times such as "13:45" or "13:45:30.5". A string carrying an
                // offset fails and gives Null.
                FeelValue.Time(LocalTime.parse(s))
            } catch (e: Exception) {
                FeelValue.Null
            }
        }

        register("date and time") { args ->
            requireArgs("date and time", args, 1)
            val s = args[0].asString()
            try {
                // A ZonedDateTime needs a zone or an offset, so "2020-01-01T10:00:00" fails and
                // gives Null, while "2020-01-01T10:00:00+01:00" parses.
                FeelValue.DateTime(ZonedDateTime.parse(s, DateTimeFormatter.ISO_DATE_TIME))
            } catch (e: Exception) {
                FeelValue.Null
            }
        }

        register("duration") { args ->
            requireArgs("duration", args, 1)
            val s = args[0].asString()
            try {
                // Simplified ISO-8601 duration parsing
                if (s.contains("T")) {
                    FeelValue.Duration(Duration.parse(s), null)
                } else {
                    FeelValue.Duration(null, Period.parse(s))
                }
            } catch (e: Exception) {
                FeelValue.Null
            }
        }

        register("decimal") { args ->
            requireArgs("decimal", args, 2)
            val n = args[0].asNumber()
            // toInt truncates the scale, and HALF_UP then rounds: decimal(1.255, 2) gives 1.26.
            val scale = args[1].asNumber().toInt()
            FeelValue.Number(n.setScale(scale, RoundingMode.HALF_UP))
        }
    }

    // ==================== Boolean Functions ====================

    private fun registerBooleanFunctions() {
        register("not") { args ->
            requireArgs("not", args, 1)
            // Null passes through unchanged, and any other non-boolean throws.
            when (val v = args[0]) {
                is FeelValue.Boolean -> FeelValue.Boolean(!v.value)
                is FeelValue.Null -> FeelValue.Null
                else -> throw FeelTypeException("Boolean", v::class.simpleName ?: "Unknown", v)
            }
        }

        register("all") { args ->
            requireArgs("all", args, 1)
            val list = args[0].asList()
            val bools = list.filterIsInstance<FeelValue.Boolean>()
            // Non-boolean elements are ignored. A list without booleans, empty ones included,
            // gives false, and all([true, null]) gives true.
            FeelValue.Boolean(bools.isNotEmpty() && bools.all { it.value })
        }

        register("any") { args ->
            requireArgs("any", args, 1)
            val list = args[0].asList()
            val bools = list.filterIsInstance<FeelValue.Boolean>()
            // Non-booleans are ignored; with no true element the result is false.
            FeelValue.Boolean(bools.any { it.value })
        }
    }

    // ==================== Temporal Functions ====================

    private fun registerTemporalFunctions() {
        register("now") { args ->
            requireArgs("now", args, 0)
            // Reads the system clock and default zone, so each call can return a different value.
            FeelValue.DateTime(ZonedDateTime.now())
        }

        register("today") { args ->
            requireArgs("today", args, 0)
            FeelValue.Date(LocalDate.now())
        }

        register("day of week") { args ->
            requireArgs("day of week", args, 1)
            val date = when (val v = args[0]) {
                is FeelValue.Date -> v.value
                is FeelValue.DateTime -> v.value.toLocalDate()
                else -> throw FeelTypeException("Date or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            // The DayOfWeek constant name is lowercased, for example "monday".
            FeelValue.Text(date.dayOfWeek.toString().lowercase())
        }

        register("month of year") { args ->
            requireArgs("month of year", args, 1)
            val date = when (val v = args[0]) {
                is FeelValue.Date -> v.value
                is FeelValue.DateTime -> v.value.toLocalDate()
                else -> throw FeelTypeException("Date or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            // The Month constant name is lowercased, for example "january".
            FeelValue.Text(date.month.toString().lowercase())
        }

        register("week of year") { args ->
            requireArgs("week of year", args, 1)
            val date = when (val v = args[0]) {
                is FeelValue.Date -> v.value
                is FeelValue.DateTime -> v.value.toLocalDate()
                else -> throw FeelTypeException("Date or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            // ISO weeks start on Monday, and week 1 contains the year's first Thursday, so
            // 2021-01-01, a Friday, is week 53.
            FeelValue.Number(BigDecimal(date.get(WeekFields.ISO.weekOfWeekBasedYear())))
        }

        register("day of year") { args ->
            requireArgs("day of year", args, 1)
            val date = when (val v = args[0]) {
                is FeelValue.Date -> v.value
                is FeelValue.DateTime -> v.value.toLocalDate()
                else -> throw FeelTypeException("Date or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            FeelValue.Number(BigDecimal(date.dayOfYear))
        }

        register("year") { args ->
            requireArgs("year", args, 1)
            val date = when (val v = args[0]) {
                is FeelValue.Date -> v.value
                is FeelValue.DateTime -> v.value.toLocalDate()
                else -> throw FeelTypeException("Date or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            FeelValue.Number(BigDecimal(date.year))
        }

        register("month") { args ->
            requireArgs("month", args, 1)
            val date = when (val v = args[0]) {
                is FeelValue.Date -> v.value
                is FeelValue.DateTime -> v.value.toLocalDate()
                else -> throw FeelTypeException("Date or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            FeelValue.Number(BigDecimal(date.monthValue))
        }

        register("day") { args ->
            requireArgs("day", args, 1)
            val date = when (val v = args[0]) {
                is FeelValue.Date -> v.value
                is FeelValue.DateTime -> v.value.toLocalDate()
                else -> throw FeelTypeException("Date or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            FeelValue.Number(BigDecimal(date.dayOfMonth))
        }

        register("hour") { args ->
            requireArgs("hour", args, 1)
            val time = when (val v = args[0]) {
                is FeelValue.Time -> v.value
                is FeelValue.DateTime -> v.value.toLocalTime()
                else -> throw FeelTypeException("Time or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            // Hours run from 0 to 23, read from the local time of the value's own zone.
            FeelValue.Number(BigDecimal(time.hour))
        }

        register("minute") { args ->
            requireArgs("minute", args, 1)
            val time = when (val v = args[0]) {
                is FeelValue.Time -> v.value
                is FeelValue.DateTime -> v.value.toLocalTime()
                else -> throw FeelTypeException("Time or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            FeelValue.Number(BigDecimal(time.minute))
        }

        register("second") { args ->
            requireArgs("second", args, 1)
            val time = when (val v = args[0]) {
                is FeelValue.Time -> v.value
                is FeelValue.DateTime -> v.value.toLocalTime()
                else -> throw FeelTypeException("Time or DateTime", v::class.simpleName ?: "Unknown", v)
            }
            // Only whole seconds are returned; the nanosecond part is dropped.
            FeelValue.Number(BigDecimal(time.second))
        }
    }

    // ==================== Context Functions ====================

    private fun registerContextFunctions() {
        register("get entries") { args ->
            requireArgs("get entries", args, 1)
            when (val v = args[0]) {
                is FeelValue.Context -> {
                    // Each entry becomes a context with "key" and "value" entries, in the
                    // iteration order of the context's map.
                    val entries = v.entries.map { (key, value) ->
                        FeelValue.Context(mapOf("key" to FeelValue.Text(key), "value" to value))
                    }
                    FeelValue.List(entries)
                }
                else -> throw FeelTypeException("Context", v::class.simpleName ?: "Unknown", v)
            }
        }

        register("get value") { args ->
            requireArgs("get value", args, 2)
            when (val v = args[0]) {
                is FeelValue.Context -> {
                    val key = args[1].asString()
                    // A missing key gives Null; the key itself must be Text.
                    v.entries[key] ?: FeelValue.Null
                }
                else -> throw FeelTypeException("Context", v::class.simpleName ?: "Unknown", v)
            }
        }
    }

    // ==================== Helpers ====================

    private fun requireArgs(name: String, args: List<FeelValue>, min: Int, max: Int = min) {
        // max defaults to min, which demands an exact count, while Int.MAX_VALUE leaves no upper
        // bound. A one-argument function given two arguments reports "Expected 1-1 arguments, got
        // 2".
        if (args.size < min || args.size > max) {
            throw FeelInvalidArgumentException(name, "Expected $min-$max arguments, got ${args.size}")
        }
    }

    /**
     * The error names the actual variant's simple class name as the found type, falling back to
     * "Unknown" when that name is absent. asString and asList below follow the same pattern.
     */
    private fun FeelValue.asNumber(): BigDecimal = when (this) {
        is FeelValue.Number -> value
        else -> throw FeelTypeException("Number", this::class.simpleName ?: "Unknown", this)
    }

    private fun FeelValue.asString(): String = when (this) {
        is FeelValue.Text -> value
        else -> throw FeelTypeException("String", this::class.simpleName ?: "Unknown", this)
    }

    private fun FeelValue.asList(): List<FeelValue> = when (this) {
        is FeelValue.List -> elements
        else -> throw FeelTypeException("List", this::class.simpleName ?: "Unknown", this)
    }
}
