package ca.solreno.kfeel.api

import ca.solreno.kfeel.evaluator.FeelEvaluator
import ca.solreno.kfeel.evaluator.RuntimeContext
import ca.solreno.kfeel.parser.ASTNode
import ca.solreno.kfeel.parser.FeelLexer
import ca.solreno.kfeel.parser.FeelParser
import ca.solreno.kfeel.parser.TokenType

/**
 * Compiled FEEL expression that can be evaluated multiple times with different contexts.
 *
 * Example:
 * ```kotlin
 * val expr = FeelExpression.parse("age >= 18 and country = \"US\"")
 * val result = expr.evaluate(FeelContext.of("age" to 25, "country" to "US"))
 * println(result) // true
 * ```
 */
class FeelExpression private constructor(
    private val source: String,
    private val ast: ASTNode,
    private val evaluator: FeelEvaluator
) {
    companion object {
        /**
         * Parse a FEEL expression string.
         * @throws FeelParseException if the expression has syntax errors
         */
        fun parse(expression: String): FeelExpression {
            // Every failure during parsing leaves this method as a FeelException; any other
            // exception is wrapped.
            return try {
                // Strip leading "=" which is FEEL's literal expression prefix in DMN
                val normalizedExpr = if (expression.trimStart().startsWith("=")) {
                    // Whitespace on both sides of the remaining text is trimmed, so "= x " becomes
                    // "x"; an input without "=" is left exactly as given.
                    expression.trimStart().substring(1).trim()
                } else {
                    expression
                }

                val lexer = FeelLexer(normalizedExpr)
                val tokens = lexer.tokenize()

                // Check for lexical errors
                val errorToken = tokens.firstOrNull { it.type == TokenType.ERROR }
                // The first ERROR token stops compilation before the parser runs, and its position
                // is used for the caret in the message.
                if (errorToken != null) {
                    throw FeelParseException(
                        message = "Lexical error: ${errorToken.literal}",
                        expression = normalizedExpr,
                        position = errorToken.position
                    )
                }

                val parser = FeelParser(tokens, normalizedExpr)
                val ast = parser.parse()

                FeelExpression(
                    source = normalizedExpr,
                    ast = ast,
                    evaluator = FeelEvaluator()
                )
            } catch (e: FeelException) {
                // Rethrown as is, so a FeelException raised by the lexer or parser keeps its own
                // position.
                throw e
            } catch (e: Exception) {
                // Any other failure has no known position, so it is reported at line 1, column 1
                // against the raw input.
                throw FeelParseException(
                    message = e.message ?: "Unknown error during parsing",
                    expression = expression,
                    line = 1,
                    column = 1
                )
            }
        }
    }

    /**
     * Evaluate expression with empty context.
     */
    fun evaluate(): FeelValue = evaluate(FeelContext())

    /**
     * Evaluate expression with given context.
     */
    fun evaluate(context: FeelContext): FeelValue {
        return try {
            // A new RuntimeContext is made on each call, so evaluations with different contexts do
            // not share state.
            val runtimeContext = RuntimeContext(feelContext = context)
            evaluator.evaluate(ast, runtimeContext)
        } catch (e: FeelException) {
            throw e
        } catch (e: Exception) {
            // The original exception is kept as the cause, while FeelExceptions pass through
            // unwrapped.
            throw FeelEvaluationException(
                message = "Error evaluating expression: ${e.message}",
                cause = e
            )
        }
    }

    /**
     * Evaluate expression with empty context and return result as Kotlin value.
     */
    inline fun <reified T> evaluateAs(): T = evaluateAs(FeelContext())

    /**
     * Evaluate expression with given context and return result as Kotlin value.
     *
     * Example:
     * ```kotlin
     * val expr = FeelExpression.parse("x + y")
     * val sum: Int = expr.evaluateAs(FeelContext.of("x" to 5, "y" to 3)) // 8
     *
     * val filtered: List<Int> = expr.evaluateAs(context) // List<Int>
     *
     * val map: Map<String, Int> = expr.evaluateAs(context) // Map<String, Int>
     * ```
     */
    inline fun <reified T> evaluateAs(context: FeelContext): T {
        val result = evaluate(context)
        return when {
            // A FEEL null is returned as null without a type check, even when T is a non-null
            // type.
            result is FeelValue.Null -> null as T
            // A number is handed back as the Kotlin number type asked for, among those that
            // FeelValue.from takes in.
            result is FeelValue.Number && T::class == Int::class -> result.value.toInt() as T
            result is FeelValue.Number && T::class == Long::class -> result.value.toLong() as T
            result is FeelValue.Number && T::class == Double::class -> result.value.toDouble() as T
            result is FeelValue.Number && T::class == Float::class -> result.value.toFloat() as T
            else -> result.toKotlin() as? T ?: throw FeelTypeException(
                expected = T::class.simpleName ?: "Unknown",
                actual = result::class.simpleName ?: "Unknown",
                value = result.toKotlin()
            )
        }
    }

    /**
     * Get the original expression text.
     */
    fun getExpressionText(): String = source

    override fun toString(): String = "FeelExpression(\"$source\")"
}
