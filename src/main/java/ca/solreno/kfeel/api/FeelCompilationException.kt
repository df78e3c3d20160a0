package ca.solreno.kfeel.api

import ca.solreno.kfeel.parser.Position

/**
 * Exception thrown when a FEEL expression fails to compile (lex or parse).
 */
class FeelCompilationException(
    message: String,
    val expression: String,
    val line: Int,
    val column: Int
) : FeelException(message) {

    /**
     * Copies only the line and column, so the Position object is not kept by the exception.
     */
    constructor(message: String, expression: String, position: Position) :
            this(message, expression, position.line, position.column)
}
