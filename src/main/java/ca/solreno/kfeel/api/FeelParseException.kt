/*
 * Parse failure that carries a line and column, with a message that marks the failing column.
 */
package ca.solreno.kfeel.api

import ca.solreno.kfeel.parser.Position

/**
 * Exception thrown when a FEEL expression fails to parse.
 */
class FeelParseException(
    message: String,
    val expression: String,
    val line: Int,
    val column: Int
) : FeelException(message) {

    constructor(message: String, expression: String, position: Position) :
            this(message, expression, position.line, position.column)

    /**
     * Overrides message with a multi-line report, while super.message still gives the
     * constructor's text.
     */
    override val message: String
        get() = buildString {
            appendLine("Parse error at line $line, column $column:")
            appendLine(super.message)
            appendLine()
            appendLine("Expression: $expression")
            // The caret is drawn only for a column inside the expression: column 3 gives two
            // spaces, then ^.
            if (column > 0 && column <= expression.length) {
                append(" ".repeat(column - 1))
                appendLine("^")
            }
        }
}
