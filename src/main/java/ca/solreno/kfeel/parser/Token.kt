/*
 * Holds one token's kind, source text, parsed literal value and position.
 */
package ca.solreno.kfeel.parser

/**
 * A token in the FEEL expression language.
 */
data class Token(
    val type: TokenType,
    val lexeme: String,
    val literal: Any?,
    val position: Position
) {
    override fun toString(): String {
        return when (type) {
            // Only literal kinds show their parsed value; others print the type name alone.
            TokenType.NUMBER, TokenType.STRING, TokenType.BOOLEAN, TokenType.NULL ->
                "${type}(${literal})"
            else -> type.toString()
        }
    }
}
