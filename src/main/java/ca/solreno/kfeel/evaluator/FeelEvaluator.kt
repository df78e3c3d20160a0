/*
 * Walks a parsed FEEL syntax tree and computes its value. The public evaluate method picks a
 * private handler by node type, and each handler calls evaluate again on its child nodes. A
 * RuntimeContext is passed down the tree and is never changed here: for expressions, quantifiers,
 * filters and function bodies get new contexts from withVariable or withVariables. Arithmetic and
 * ordering return Null when an operand is Null, while and/or use three-valued logic and = and !=
 * treat Null as an ordinary value. Type and operator errors are raised as the Feel exception
 * types, and the mod operator uses the top-level floorMod helper.
 */
package ca.solreno.kfeel.evaluator

import ca.solreno.kfeel.api.FeelInvalidArgumentException
import ca.solreno.kfeel.api.FeelOperationException
import ca.solreno.kfeel.api.FeelTypeException
import ca.solreno.kfeel.api.FeelUndefinedFunctionException
import ca.solreno.kfeel.api.FeelValue
import ca.solreno.kfeel.parser.ASTNode
import ca.solreno.kfeel.parser.BetweenNode
import ca.solreno.kfeel.parser.BinaryOpNode
import ca.solreno.kfeel.parser.BooleanLiteralNode
import ca.solreno.kfeel.parser.ComparisonNode
import ca.solreno.kfeel.parser.ContextLiteralNode
import ca.solreno.kfeel.parser.FilterNode
import ca.solreno.kfeel.parser.ForExpressionNode
import ca.solreno.kfeel.parser.FunctionCallNode
import ca.solreno.kfeel.parser.FunctionDefinitionNode
import ca.solreno.kfeel.parser.IdentifierNode
import ca.solreno.kfeel.parser.IfThenElseNode
import ca.solreno.kfeel.parser.InNode
import ca.solreno.kfeel.parser.IndexAccessNode
import ca.solreno.kfeel.parser.InstanceOfNode
import ca.solreno.kfeel.parser.ListLiteralNode
import ca.solreno.kfeel.parser.NamedFunctionCallNode
import ca.solreno.kfeel.parser.NullLiteralNode
import ca.solreno.kfeel.parser.NumberLiteralNode
import ca.solreno.kfeel.parser.PropertyAccessNode
import ca.solreno.kfeel.parser.QuantifierNode
import ca.solreno.kfeel.parser.RangeLiteralNode
import ca.solreno.kfeel.parser.StringLiteralNode
import ca.solreno.kfeel.parser.UnaryOpNode

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.pow

/**
 * Evaluates parsed FEEL ASTs and returns results
 */
class FeelEvaluator {

    /**
     * Evaluate an AST node within a runtime context
     */
    fun evaluate(node: ASTNode, context: RuntimeContext): FeelValue {
        // This when has no else branch, so every ASTNode subtype must appear below. Adding a new
        // subtype to the hierarchy requires a new branch here, or the code will not compile.
        return when (node) {
            // Literals
            is NumberLiteralNode -> FeelValue.Number(node.value)
            is StringLiteralNode -> FeelValue.Text(node.value)
            is BooleanLiteralNode -> FeelValue.Boolean(node.value)
            is NullLiteralNode -> FeelValue.Null

            // Complex literals
            is ListLiteralNode -> evaluateListLiteral(node, context)
            is ContextLiteralNode -> evaluateContextLiteral(node, context)
            is RangeLiteralNode -> evaluateRangeLiteral(node, context)

            // Identifiers
            is IdentifierNode -> context.getVariable(node.name)

            // Operators
            is BinaryOpNode -> evaluateBinaryOp(node, context)
            is UnaryOpNode -> evaluateUnaryOp(node, context)
            is ComparisonNode -> evaluateComparison(node, context)

            // Control flow
            is IfThenElseNode -> evaluateIfThenElse(node, context)
            is ForExpressionNode -> evaluateForExpression(node, context)
            is QuantifierNode -> evaluateQuantifier(node, context)

            // Boolean operations
            is BetweenNode -> evaluateBetween(node, context)
            is InNode -> evaluateIn(node, context)
            is InstanceOfNode -> evaluateInstanceOf(node, context)

            // Navigation
            is PropertyAccessNode -> evaluatePropertyAccess(node, context)
            is IndexAccessNode -> evaluateIndexAccess(node, context)

            // Filtering
            is FilterNode -> evaluateFilter(node, context)

            // Functions
            is FunctionCallNode -> evaluateFunctionCall(node, context)
            is NamedFunctionCallNode -> evaluateNamedFunctionCall(node, context)
            is FunctionDefinitionNode -> evaluateFunctionDefinition(node, context)
        }
    }

    // ==== Complex Literals ====

    private fun evaluateListLiteral(node: ListLiteralNode, context: RuntimeContext): FeelValue {
        // Elements are evaluated in order, and any Null results stay in the list. An exception
        // from any element stops the whole literal.
        val elements = node.elements.map { evaluate(it, context) }
        return FeelValue.List(elements)
    }

    /**
     * Every entry value is evaluated against the same outer context. An entry therefore cannot
     * read a sibling key unless the context already defines that name.
     */
    private fun evaluateContextLiteral(node: ContextLiteralNode, context: RuntimeContext): FeelValue {
        // associate keeps the last pair when keys repeat, so a duplicate key takes the value of
        // its later entry.
        val entries = node.entries.associate { (key, valueNode) ->
            key to evaluate(valueNode, context)
        }
        return FeelValue.Context(entries)
    }

    /**
     * The endpoints are not checked for type or order here, so a range such as [5..1] is built
     * without error. isInRange later compares values against these endpoints.
     */
    private fun evaluateRangeLiteral(node: RangeLiteralNode, context: RuntimeContext): FeelValue {
        val start = evaluate(node.start, context)
        val end = evaluate(node.end, context)
        return FeelValue.Range(start, end, node.startInclusive, node.endInclusive)
    }

    // ==== Binary Operations ====

    private fun evaluateBinaryOp(node: BinaryOpNode, context: RuntimeContext): FeelValue {
        // Handle three-valued logic for and/or first (they don't evaluate both sides eagerly)
        if (node.operator == "and" || node.operator == "or") {
            // and and or are sent away before either operand is evaluated, so their right side can
            // be skipped.
            return evaluateLogicalOp(node, context)
        }

        // For other operators, evaluate both sides
        val left = evaluate(node.left, context)
        // Both sides are evaluated before the Null check, so an error on the right still throws
        // even when the left is Null.
        val right = evaluate(node.right, context)

        // If either side is null, return null (null propagation)
        if (left is FeelValue.Null || right is FeelValue.Null) {
            // For example, 1 + null and null * 2 both give Null instead of throwing.
            return FeelValue.Null
        }

        // The operator arrives as text. An unknown operator throws, naming the simple class names
        // of the two operand values.
        return when (node.operator) {
            "+" -> evaluatePlus(left, right)
            "-" -> evaluateMinus(left, right)
            "*" -> evaluateMultiply(left, right)
            "/" -> evaluateDivide(left, right)
            "**" -> evaluatePower(left, right)
            "mod" -> evaluateMod(left, right)
            else -> throw FeelOperationException(node.operator, left::class.simpleName ?: "Unknown", right::class.simpleName ?: "Unknown")
        }
    }

    /**
     * Only the pairs listed below are accepted, and there is no type coercion. For example, "a" +
     * 1 throws. Branches are tried in order, so a Duration with both parts set takes the
     * year-month branch.
     */
    private fun evaluatePlus(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            // Number + Number
            left is FeelValue.Number && right is FeelValue.Number -> {
                // BigDecimal addition is exact. The scale of the result is the larger scale of the
                // two operands, so 1.5 + 2 gives 3.5.
                FeelValue.Number(left.value + right.value)
            }
            // String concatenation
            left is FeelValue.Text && right is FeelValue.Text -> {
                FeelValue.Text(left.value + right.value)
            }
            // Date + YearMonthDuration
            left is FeelValue.Date && right is FeelValue.Duration && right.yearMonthDuration != null -> {
                FeelValue.Date(left.value.plus(right.yearMonthDuration))
            }
            // Date + DayTimeDuration
            left is FeelValue.Date && right is FeelValue.Duration && right.dayTimeDuration != null -> {
                // The date is moved to midnight, the duration is added, and only the date part is
                // kept, so a partial day is dropped. For example, 2024-01-01 plus 36 hours gives
                // 2024-01-02T12:00, which becomes 2024-01-02.
                FeelValue.Date(left.value.atStartOfDay().plus(right.dayTimeDuration).toLocalDate())
            }
            // Time + DayTimeDuration
            left is FeelValue.Time && right is FeelValue.Duration && right.dayTimeDuration != null -> {
                FeelValue.Time(left.value.plus(right.dayTimeDuration))
            }
            // DateTime + YearMonthDuration
            left is FeelValue.DateTime && right is FeelValue.Duration && right.yearMonthDuration != null -> {
                FeelValue.DateTime(left.value.plus(right.yearMonthDuration))
            }
            // DateTime + DayTimeDuration
            left is FeelValue.DateTime && right is FeelValue.Duration && right.dayTimeDuration != null -> {
                FeelValue.DateTime(left.value.plus(right.dayTimeDuration))
            }
            else -> throw FeelOperationException("+", left::class.simpleName ?: "Unknown", right::class.simpleName ?: "Unknown")
        }
    }

    /**
     * Mirrors evaluatePlus and adds three differences that produce a duration. The order of
     * branches matters in the same way, so the year-month part wins when both parts are set.
     */
    private fun evaluateMinus(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            // Number - Number
            left is FeelValue.Number && right is FeelValue.Number -> {
                FeelValue.Number(left.value - right.value)
            }
            // Date - YearMonthDuration
            left is FeelValue.Date && right is FeelValue.Duration && right.yearMonthDuration != null -> {
                FeelValue.Date(left.value.minus(right.yearMonthDuration))
            }
            // Date - DayTimeDuration
            left is FeelValue.Date && right is FeelValue.Duration && right.dayTimeDuration != null -> {
                // The date is taken at midnight and the duration is subtracted. For example,
                // 2024-01-02 minus 1 hour gives 2024-01-01T23:00, which becomes 2024-01-01.
                FeelValue.Date(left.value.atStartOfDay().minus(right.dayTimeDuration).toLocalDate())
            }
            // Date - Date (returns DayTimeDuration)
            left is FeelValue.Date && right is FeelValue.Date -> {
                // Both dates are taken at midnight in UTC, which has no daylight-saving change, so
                // two dates always differ by a whole number of days.
                val duration = java.time.Duration.between(
                    right.value.atStartOfDay(java.time.ZoneOffset.UTC),
                    left.value.atStartOfDay(java.time.ZoneOffset.UTC)
                )
                // between(right, left) gives left minus right. For example, 2024-03-10 -
                // 2024-03-01 gives 216 hours, which is nine days, and swapping the operands gives
                // a negative result. The null second argument marks the value as having no
                // year-month part, matching the null checks used in the branches above.
                FeelValue.Duration(duration, null)
            }
            // Time - DayTimeDuration
            left is FeelValue.Time && right is FeelValue.Duration && right.dayTimeDuration != null -> {
                FeelValue.Time(left.value.minus(right.dayTimeDuration))
            }
            // Time - Time (returns DayTimeDuration)
            left is FeelValue.Time && right is FeelValue.Time -> {
                // The result is negative when the left time is earlier. For example, 08:00 - 10:00
                // gives minus two hours.
                val duration = java.time.Duration.between(right.value, left.value)
                FeelValue.Duration(duration, null)
            }
            // DateTime - YearMonthDuration
            left is FeelValue.DateTime && right is FeelValue.Duration && right.yearMonthDuration != null -> {
                FeelValue.DateTime(left.value.minus(right.yearMonthDuration))
            }
            // DateTime - DayTimeDuration
            left is FeelValue.DateTime && right is FeelValue.Duration && right.dayTimeDuration != null -> {
                FeelValue.DateTime(left.value.minus(right.dayTimeDuration))
            }
            // DateTime - DateTime (returns DayTimeDuration)
            left is FeelValue.DateTime && right is FeelValue.DateTime -> {
                // The result has the same sign rule as the time difference above: it is negative
                // when the left value is earlier.
                val duration = java.time.Duration.between(right.value, left.value)
                FeelValue.Duration(duration, null)
            }
            else -> throw FeelOperationException("-", left::class.simpleName ?: "Unknown", right::class.simpleName ?: "Unknown")
        }
    }

    /**
     * Only two numbers can be multiplied, so a number times a duration throws. The product is
     * exact, and its scale is the sum of the two operand scales.
     */
    private fun evaluateMultiply(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            left is FeelValue.Number && right is FeelValue.Number -> {
                FeelValue.Number(left.value * right.value)
            }
            else -> throw FeelOperationException("*", left::class.simpleName ?: "Unknown", right::class.simpleName ?: "Unknown")
        }
    }

    private fun evaluateDivide(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            left is FeelValue.Number && right is FeelValue.Number -> {
                // compareTo is used instead of equals because BigDecimal.equals also compares
                // scale. With compareTo, a divisor of 0.00 is treated as zero as well.
                if (right.value.compareTo(BigDecimal.ZERO) == 0) {
                    // Division by zero returns null
                    FeelValue.Null
                } else {
                    // The quotient is always rounded to 34 digits after the decimal point. For
                    // example, 2 / 3 gives 0.666…667, and 1 / 4 gives 0.25 followed by 32 zeros.
                    // These trailing zeros do not affect = because areEqual uses compareTo.
                    FeelValue.Number(left.value.divide(right.value, 34, RoundingMode.HALF_UP))
                }
            }
            else -> throw FeelOperationException("/", left::class.simpleName ?: "Unknown", right::class.simpleName ?: "Unknown")
        }
    }

    /**
     * Tracing 7 mod -3 through floorMod: 7 / -3 floors to -3, and 7 - (-3 × -3) gives -2, which
     * has the sign of the divisor.
     */
    private fun evaluateMod(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            left is FeelValue.Number && right is FeelValue.Number -> {
                // The result takes the sign of the divisor, so -7 mod 3 gives 2. A zero divisor
                // returns null, as division does.
                if (right.value.signum() == 0) FeelValue.Null
                else FeelValue.Number(floorMod(left.value, right.value))
            }
            else -> throw FeelOperationException("mod", left::class.simpleName ?: "Unknown", right::class.simpleName ?: "Unknown")
        }
    }

    /**
     * Both operands are converted to double, so any digits beyond double precision are lost.
     */
    private fun evaluatePower(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            left is FeelValue.Number && right is FeelValue.Number -> {
                // Computed in double precision
                val result = left.value.toDouble().pow(right.value.toDouble())
                // A result that is NaN or infinite, for example 10 ** 400, has no BigDecimal form
                // and gives null.
                if (result.isFinite()) FeelValue.Number(BigDecimal.valueOf(result)) else FeelValue.Null
            }
            else -> throw FeelOperationException("**", left::class.simpleName ?: "Unknown", right::class.simpleName ?: "Unknown")
        }
    }

    // ==== Logical Operations ====

    private fun evaluateLogicalOp(node: BinaryOpNode, context: RuntimeContext): FeelValue {
        // Only the left operand is evaluated at first. The right operand is evaluated only when
        // the left does not settle the result.
        val left = evaluate(node.left, context)

        when (node.operator) {
            "and" -> {
                // Short-circuit: if left is false, return false
                if (left is FeelValue.Boolean && !left.value) {
                    return FeelValue.Boolean(false)
                }
                // Otherwise evaluate right
                val right = evaluate(node.right, context)
                // evaluateAnd decides the remaining cases. For example, null and false gives
                // false, and true and 5 gives Null.
                return evaluateAnd(left, right)
            }
            "or" -> {
                // Short-circuit: if left is true, return true
                if (left is FeelValue.Boolean && left.value) {
                    return FeelValue.Boolean(true)
                }
                // Otherwise evaluate right
                val right = evaluate(node.right, context)
                // evaluateOr decides the remaining cases. For example, null or true gives true,
                // and false or "x" gives Null.
                return evaluateOr(left, right)
            }
            else -> throw FeelOperationException(node.operator, left::class.simpleName ?: "Unknown", "Unknown")
        }
    }

    /**
     * The false checks come before the Null check, so false wins over null on either side.
     * Non-Boolean, non-null operands reach the last branch and give Null instead of throwing.
     */
    private fun evaluateAnd(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            // false and anything = false (even null!)
            left is FeelValue.Boolean && !left.value -> FeelValue.Boolean(false)
            right is FeelValue.Boolean && !right.value -> FeelValue.Boolean(false)
            // null and true = null
            left is FeelValue.Null || right is FeelValue.Null -> FeelValue.Null
            // true and true = true
            left is FeelValue.Boolean && right is FeelValue.Boolean ->
                FeelValue.Boolean(left.value && right.value)
            else -> FeelValue.Null
        }
    }

    /**
     * The true checks come before the Null check, so true wins over null on either side.
     * Non-Boolean, non-null operands give Null.
     */
    private fun evaluateOr(left: FeelValue, right: FeelValue): FeelValue {
        return when {
            // true or anything = true (even null!)
            left is FeelValue.Boolean && left.value -> FeelValue.Boolean(true)
            right is FeelValue.Boolean && right.value -> FeelValue.Boolean(true)
            // null or false = null
            left is FeelValue.Null || right is FeelValue.Null -> FeelValue.Null
            // false or false = false
            left is FeelValue.Boolean && right is FeelValue.Boolean ->
                FeelValue.Boolean(left.value || right.value)
            else -> FeelValue.Null
        }
    }

    // ==== Unary Operations ====

    private fun evaluateUnaryOp(node: UnaryOpNode, context: RuntimeContext): FeelValue {
        // The operand is evaluated first, and the Null check below runs before the operator is
        // examined.
        val operand = evaluate(node.operand, context)

        // If operand is null, return null (null propagation)
        if (operand is FeelValue.Null) {
            return FeelValue.Null
        }

        return when (node.operator) {
            "not" -> {
                when (operand) {
                    is FeelValue.Boolean -> FeelValue.Boolean(!operand.value)
                    is FeelValue.Null -> FeelValue.Null
                    else -> throw FeelTypeException("Boolean", operand::class.simpleName ?: "Unknown", operand)
                }
            }
            "-" -> {
                if (operand is FeelValue.Number) {
                    // negate keeps the scale, so -(2.50) gives -2.50.
                    FeelValue.Number(operand.value.negate())
                } else {
                    // Unary minus on a non-number throws a type error, so -"a" fails instead of
                    // giving Null.
                    throw FeelTypeException("Number", operand::class.simpleName ?: "Unknown", operand)
                }
            }
            else -> throw FeelOperationException(node.operator, "", "")
        }
    }

    // ==== Comparisons ====

    private fun evaluateComparison(node: ComparisonNode, context: RuntimeContext): FeelValue {
        val left = evaluate(node.left, context)
        val right = evaluate(node.right, context)

        // If either side is null, an ordering is null (null propagation); = and != compare null as
        // a value, so x = null tests for null.
        if ((left is FeelValue.Null || right is FeelValue.Null) && node.operator !in setOf("=", "!=", "<>")) {
            return FeelValue.Null
        }

        return when (node.operator) {
            "=" -> FeelValue.Boolean(areEqual(left, right))
            "!=", "<>" -> FeelValue.Boolean(!areEqual(left, right))
            "<" -> FeelValue.Boolean(compare(left, right) < 0)
            ">" -> FeelValue.Boolean(compare(left, right) > 0)
            "<=" -> FeelValue.Boolean(compare(left, right) <= 0)
            ">=" -> FeelValue.Boolean(compare(left, right) >= 0)
            else -> throw FeelOperationException(node.operator, "", "")
        }
    }

    /**
     * Numbers are compared by value and not by scale, so 1.0 = 1 is true. Any other pair,
     * including mixed types such as 1 and "1", falls through to Kotlin ==, which calls the left
     * value's equals.
     */
    private fun areEqual(left: FeelValue, right: FeelValue): Boolean {
        return when {
            left is FeelValue.Number && right is FeelValue.Number ->
                left.value.compareTo(right.value) == 0
            left is FeelValue.Text && right is FeelValue.Text ->
                left.value == right.value
            left is FeelValue.Boolean && right is FeelValue.Boolean ->
                left.value == right.value
            else -> left == right
        }
    }

    /**
     * Only pairs of the same listed type can be ordered. Booleans, durations, lists and mixed
     * pairs throw with empty operand names. Text uses String.compareTo, which orders by UTF-16
     * code unit, so "Z" < "a".
     */
    private fun compare(left: FeelValue, right: FeelValue): Int {
        return when {
            left is FeelValue.Number && right is FeelValue.Number ->
                left.value.compareTo(right.value)
            left is FeelValue.Text && right is FeelValue.Text ->
                left.value.compareTo(right.value)
            left is FeelValue.Date && right is FeelValue.Date ->
                left.value.compareTo(right.value)
            left is FeelValue.Time && right is FeelValue.Time ->
                left.value.compareTo(right.value)
            left is FeelValue.DateTime && right is FeelValue.DateTime ->
                left.value.compareTo(right.value)
            else -> throw FeelOperationException("compare", "", "")
        }
    }

    // ==== Control Flow ====

    private fun evaluateIfThenElse(node: IfThenElseNode, context: RuntimeContext): FeelValue {
        // Only the branch that is chosen gets evaluated. A Null condition gives Null, and any
        // other non-Boolean condition throws.
        val condition = evaluate(node.condition, context)

        // null condition returns null
        if (condition is FeelValue.Null) {
            return FeelValue.Null
        }

        if (condition !is FeelValue.Boolean) {
            throw FeelTypeException("Boolean", condition::class.simpleName ?: "Unknown", condition)
        }

        return if (condition.value) {
            evaluate(node.thenBranch, context)
        } else {
            evaluate(node.elseBranch, context)
        }
    }

    /**
     * Several iterators give every combination, with the first iterator varying slowest. For
     * example, for x in [1,2], y in [10,20] return x+y gives [11,21,12,22].
     */
    private fun evaluateForExpression(node: ForExpressionNode, context: RuntimeContext): FeelValue {
        // Recursively evaluate all iterators to build the result list
        val results = evaluateIterators(node.iterators, 0, context) { iterContext ->
            evaluate(node.body, iterContext)
        }

        return FeelValue.List(results)
    }

    private fun evaluateIterators(
        iterators: List<ca.solreno.kfeel.parser.Iterator>,
        index: Int,
        context: RuntimeContext,
        body: (RuntimeContext) -> FeelValue
    ): List<FeelValue> {
        // With no iterators left, the body runs once in the context built so far. An empty
        // iterator list therefore gives a one-element list.
        if (index >= iterators.size) {
            // Base case: evaluate body with current context
            return listOf(body(context))
        }

        val iterator = iterators[index]
        // The collection is evaluated in a context that already holds the outer variables. A later
        // iterator can therefore depend on an earlier one, and its collection is evaluated again
        // for each outer element.
        val collection = evaluate(iterator.collection, context)

        // A Range or a Null collection throws here. An empty list gives no results at this level.
        if (collection !is FeelValue.List) {
            throw FeelTypeException("List", collection::class.simpleName ?: "Unknown", collection)
        }

        // Iterate over collection elements
        return collection.elements.flatMap { element ->
            val newContext = context.withVariable(iterator.variableName, element)
            // flatMap joins the results of each element in order, so the final list keeps
            // iteration order.
            evaluateIterators(iterators, index + 1, newContext, body)
        }
    }

    /**
     * Results that are not Boolean count as neither true nor false. For example, some over [false,
     * null] gives Null, and some over [true, null] gives true.
     */
    private fun evaluateQuantifier(node: QuantifierNode, context: RuntimeContext): FeelValue {
        // Recursively evaluate all iterators to get condition results
        val results = evaluateIterators(node.iterators, 0, context) { iterContext ->
            evaluate(node.condition, iterContext)
        }

        return if (node.isSome) {
            // Some quantifier: true if any element matches
            val anyTrue = results.any { it is FeelValue.Boolean && it.value }
            val allFalse = results.all { it is FeelValue.Boolean && !it.value }

            when {
                anyTrue -> FeelValue.Boolean(true)
                // When there are no results, allFalse is true, so some over an empty list gives
                // false.
                allFalse -> FeelValue.Boolean(false)
                else -> FeelValue.Null
            }
        } else {
            // Every quantifier: true if all elements match
            val allTrue = results.all { it is FeelValue.Boolean && it.value }
            val anyFalse = results.any { it is FeelValue.Boolean && !it.value }

            when {
                // When there are no results, allTrue is true, so every over an empty list gives
                // true.
                allTrue -> FeelValue.Boolean(true)
                anyFalse -> FeelValue.Boolean(false)
                else -> FeelValue.Null
            }
        }
    }

    // ==== Boolean Operations ====

    private fun evaluateBetween(node: BetweenNode, context: RuntimeContext): FeelValue {
        // All three operands are evaluated before the Null check.
        val value = evaluate(node.value, context)
        val lower = evaluate(node.lower, context)
        val upper = evaluate(node.upper, context)

        // If any operand is null, return null
        if (value is FeelValue.Null || lower is FeelValue.Null || upper is FeelValue.Null) {
            return FeelValue.Null
        }

        // Both bounds are inclusive, so 5 between 1 and 5 is true. When lower is greater than
        // upper the result is always false, and mixed types throw inside compare.
        val gteLower = compare(value, lower) >= 0
        val lteUpper = compare(value, upper) <= 0

        return FeelValue.Boolean(gteLower && lteUpper)
    }

    private fun evaluateIn(node: InNode, context: RuntimeContext): FeelValue {
        val value = evaluate(node.value, context)
        // The collection is evaluated even when the value turns out to be Null.
        val collection = evaluate(node.collection, context)

        // If value is null, return null
        if (value is FeelValue.Null) {
            return FeelValue.Null
        }

        return when (collection) {
            is FeelValue.List -> {
                // Check if value is in list
                val found = collection.elements.any { areEqual(value, it) }
                FeelValue.Boolean(found)
            }
            is FeelValue.Range -> {
                // Check if value is within range
                isInRange(value, collection)
            }
            else -> throw FeelTypeException(
                "List or Range",
                collection::class.simpleName ?: "Unknown",
                collection
            )
        }
    }

    /**
     * Each bound's inclusive flag decides between a strict and a non-strict comparison. For
     * example, in (1..5] the value 1 gives false and 5 gives true, and a reversed range such as
     * [5..1] holds no value.
     */
    private fun isInRange(value: FeelValue, range: FeelValue.Range): FeelValue {
        val start = range.start
        val end = range.end

        val aboveStart = if (range.startInclusive) {
            compare(value, start) >= 0
        } else {
            compare(value, start) > 0
        }

        val belowEnd = if (range.endInclusive) {
            compare(value, end) <= 0
        } else {
            compare(value, end) < 0
        }

        return FeelValue.Boolean(aboveStart && belowEnd)
    }

    private fun evaluateInstanceOf(node: InstanceOfNode, context: RuntimeContext): FeelValue {
        val value = evaluate(node.value, context)

        // The type name is lowercased first, so Number and number both match, and both datetime
        // and date and time are accepted. A Null value makes every name false except null, and an
        // unknown name throws whatever the value is.
        val result = when (node.typeName.lowercase()) {
            "boolean" -> value is FeelValue.Boolean
            "number" -> value is FeelValue.Number
            "string" -> value is FeelValue.Text
            "date" -> value is FeelValue.Date
            "time" -> value is FeelValue.Time
            "datetime", "date and time" -> value is FeelValue.DateTime
            "duration" -> value is FeelValue.Duration
            "list" -> value is FeelValue.List
            "context" -> value is FeelValue.Context
            "range" -> value is FeelValue.Range
            "function" -> value is FeelValue.Function
            "null" -> value is FeelValue.Null
            else -> throw FeelOperationException("instance of", "Unknown type: ${node.typeName}", "")
        }

        return FeelValue.Boolean(result)
    }

    // ==== Navigation ====

    private fun evaluatePropertyAccess(node: PropertyAccessNode, context: RuntimeContext): FeelValue {
        // Only contexts can be navigated. A list or a number as the target throws a type error.
        val target = evaluate(node.target, context)

        // null.anything returns null
        if (target is FeelValue.Null) {
            return FeelValue.Null
        }

        if (target !is FeelValue.Context) {
            throw FeelTypeException("Context", target::class.simpleName ?: "Unknown", target)
        }

        // Return the property value, or null if not found
        return target.entries[node.property] ?: FeelValue.Null
    }

    private fun evaluateIndexAccess(node: IndexAccessNode, context: RuntimeContext): FeelValue {
        // Both operands are evaluated before either is checked for Null.
        val collection = evaluate(node.collection, context)
        val index = evaluate(node.index, context)

        // null[anything] returns null
        if (collection is FeelValue.Null || index is FeelValue.Null) {
            return FeelValue.Null
        }

        // Convert to list index (1-based, negative counts from end)
        val list = when (collection) {
            is FeelValue.List -> collection
            else -> throw FeelTypeException("List", collection::class.simpleName ?: "Unknown", collection)
        }

        val indexNum = when (index) {
            is FeelValue.Number -> index.value.toInt()
            else -> throw FeelTypeException("Number", index::class.simpleName ?: "Unknown", index)
        }

        // Convert 1-based index to 0-based, handle negative indices
        val actualIndex = when {
            indexNum > 0 -> indexNum - 1  // 1-based to 0-based
            // With three elements, -1 becomes 2, the last element, and -3 becomes 0. The index -4
            // becomes -1, which getOrNull turns into Null.
            indexNum < 0 -> list.elements.size + indexNum  // Negative from end
            else -> return FeelValue.Null  // Index 0 is invalid
        }

        // An index past either end gives Null instead of throwing. For example, index 4 on three
        // elements looks up position 3.
        return list.elements.getOrNull(actualIndex) ?: FeelValue.Null
    }

    /**
     * Only elements whose condition is exactly true are kept. Null, false, and any other value
     * drop the element, and a condition that gives a number is not treated as an index.
     */
    private fun evaluateFilter(node: FilterNode, context: RuntimeContext): FeelValue {
        val collection = evaluate(node.collection, context)

        // null[filter] returns empty list
        if (collection is FeelValue.Null) {
            // A Null collection gives an empty list, not Null.
            return FeelValue.List(emptyList())
        }

        val list = when (collection) {
            is FeelValue.List -> collection
            else -> throw FeelTypeException("List", collection::class.simpleName ?: "Unknown", collection)
        }

        // Filter elements where condition evaluates to true
        val filtered = list.elements.filter { element ->
            // Create context with 'item' variable bound to current element
            val itemContext = context.withVariable("item", element)

            // Evaluate condition
            val condition = evaluate(node.condition, itemContext)

            // Keep element if condition is true
            condition is FeelValue.Boolean && condition.value
        }

        return FeelValue.List(filtered)
    }

    // ==== Functions ====

    private fun evaluateFunctionCall(node: FunctionCallNode, context: RuntimeContext): FeelValue {
        // The function is looked up before the arguments are evaluated, so an undefined name
        // throws without evaluating any argument.
        val function = context.getFunction(node.functionName) ?: run {
            throw FeelUndefinedFunctionException(
                functionName = node.functionName,
                expression = "",
                position = node.position
            )
        }

        // Evaluate arguments
        val args = node.arguments.map { evaluate(it, context) }

        // Invoke function
        return try {
            // Any Exception raised inside the function, including Feel exceptions from a
            // user-defined body, is rethrown as FeelInvalidArgumentException. Only the function
            // name and the message are passed along.
            function.invoke(args)
        } catch (e: Exception) {
            throw FeelInvalidArgumentException(
                functionName = node.functionName,
                message = e.message ?: "Unknown error"
            )
        }
    }

    /**
     * Unlike evaluateFunctionCall, the arguments are evaluated before the lookup, and there is no
     * try. Exceptions from the function therefore reach the caller with their original type.
     */
    private fun evaluateNamedFunctionCall(
        node: NamedFunctionCallNode,
        context: RuntimeContext
    ): FeelValue {
        // Evaluate the argument values in the order given; parameter names are not used
        val args = node.parameters.map { evaluate(it.value, context) }

        // Look up function in context
        val function = context.getFunction(node.functionName)

        if (function == null) {
            throw FeelUndefinedFunctionException(
                functionName = node.functionName,
                expression = "",
                position = node.position
            )
        }

        return function.invoke(args)
    }

    /**
     * The closure captures the context in which the function is defined, not the caller's context.
     * Its body only sees names from the place where it was written plus its parameters, and the
     * function gets the fixed name lambda.
     */
    private fun evaluateFunctionDefinition(
        node: FunctionDefinitionNode,
        context: RuntimeContext
    ): FeelValue {
        // Create a closure that captures the current context
        return FeelValue.Function(
            "lambda",
            node.parameters
        ) { args ->
            // When invoked, bind parameters to arguments and evaluate body
            val params = node.parameters.zip(args).toMap()
            val funcContext = context.withVariables(params)

            evaluate(node.body, funcContext)
        }
    }
}

/**
 * Remainder with the divisor's sign, so -7 and 3 give 2; shared by the mod operator and the modulo
 * built-in. The floor division throws ArithmeticException when b is zero.
 */
internal fun floorMod(a: BigDecimal, b: BigDecimal): BigDecimal = a - b * a.divide(b, 0, RoundingMode.FLOOR)
