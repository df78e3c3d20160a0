/*
 * Names an undefined function with its expression, line and column; being a FeelException,
 * FeelExpression rethrows it unwrapped.
 */
package ca.solreno.kfeel.api

import ca.solreno.kfeel.parser.Position

/**
 * Exception thrown when an undefined function is referenced.
 */
class FeelUndefinedFunctionException(
    val functionName: String,
    val expression: String,
    val line: Int,
    val column: Int
) : FeelException("Function '$functionName' is not defined") {

    /**
     * Unpacks a Position into line and column.
     */
    constructor(functionName: String, expression: String, position: Position) :
            this(functionName, expression, position.line, position.column)
}
