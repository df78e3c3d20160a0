package ca.solreno.kfeel

import ca.solreno.kfeel.api.FeelContext
import ca.solreno.kfeel.api.FeelExpression
import ca.solreno.kfeel.api.FeelValue

/** Parses and evaluates, the way a user of the library calls it. */
internal fun eval(text: String, context: FeelContext = FeelContext()): FeelValue =
    FeelExpression.parse(text).evaluate(context)

/** Printed form of the result; a number drops trailing zeros, so 2 ** 10 shows as 1024, not 1024.0. */
internal fun show(text: String, context: FeelContext = FeelContext()): String =
    when (val value = eval(text, context)) {
        is FeelValue.Number -> value.value.stripTrailingZeros().toPlainString()
        else -> value.toString()
    }
