/*
 * Names an undefined variable with its expression, line and column; being a FeelException,
 * FeelExpression rethrows it unwrapped.
 */
package ca.solreno.kfeel.api

import ca.solreno.kfeel.parser.Position

/**
 * Exception thrown when an undefined variable is referenced.
 */
class FeelUndefinedVariableException(
    val variableName: String,
    val expression: String,
    val line: Int,
    val column: Int
) : FeelException("Variable '$variableName' is not defined") {

    /**
     * Unpacks a Position into line and column.
     */
    constructor(variableName: String, expression: String, position: Position) :
            this(variableName, expression, position.line, position.column)
}
