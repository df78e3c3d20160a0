package ca.solreno.kfeel.parser

import java.math.BigDecimal

/**
 * Turns FEEL source text into tokens for FeelParser.
 *
 * The lexer never throws: a character it does not know, or a string with no closing quote, gives
 * an ERROR token whose literal is the message, and FeelExpression.parse reports the first one.
 */
class FeelLexer(private val source: String) {
    /**
     * start and current are offsets into source; the current token's lexeme is always
     * source[start, current).
     */
    private val tokens = mutableListOf<Token>()
    private var start = 0
    private var current = 0
    private var line = 1
    private var column = 1
    /**
     * advance() moves line and column past the token, so its starting position is kept here for
     * addToken.
     */
    private var startLine = 1
    private var startColumn = 1

    companion object {
        /**
         * Words with a token type of their own; any other word is an IDENTIFIER. Multi-word names
         * such as "string length" are joined by the parser, not here.
         */
        private val keywords = mapOf(
            "if" to TokenType.IF,
            "then" to TokenType.THEN,
            "else" to TokenType.ELSE,
            "for" to TokenType.FOR,
            "in" to TokenType.IN,
            "return" to TokenType.RETURN,
            "some" to TokenType.SOME,
            "every" to TokenType.EVERY,
            "satisfies" to TokenType.SATISFIES,
            "and" to TokenType.AND,
            "or" to TokenType.OR,
            "not" to TokenType.NOT,
            "between" to TokenType.BETWEEN,
            "instance" to TokenType.INSTANCE,
            "of" to TokenType.OF,
            "function" to TokenType.FUNCTION,
            "external" to TokenType.EXTERNAL,
            "mod" to TokenType.MOD
        )
    }

    /**
     * Reads the whole source; the returned list always ends with one EOF token.
     */
    fun tokenize(): List<Token> {
        // Each pass records where the token begins before scanToken consumes it, so every token
        // and error reports its first character.
        while (!isAtEnd()) {
            start = current
            startLine = line
            startColumn = column
            scanToken()
        }
        // EOF has an empty lexeme and sits just past the last character read.
        tokens.add(Token(TokenType.EOF, "", null, Position(line, column, current)))
        return tokens
    }

    private fun scanToken() {
        when (val c = advance()) {
            ' ', '\t', '\r', '\n' -> {}
            '+' -> addToken(TokenType.PLUS)
            '-' -> addToken(TokenType.MINUS)
            // '**' is matched before '*', so 2 ** 3 is a power and not two multiplications.
            '*' -> addToken(if (match('*')) TokenType.POWER else TokenType.MULTIPLY)
            '/' -> addToken(TokenType.DIVIDE)
            '=' -> addToken(TokenType.EQUAL)
            '!' -> if (match('=')) addToken(TokenType.NOT_EQUAL) else addError("Unexpected character '!'")
            // '<>' is the other spelling of '!=', and keeps '<>' as its lexeme.
            '<' -> addToken(
                when {
                    // '<=' is tried first; match consumes nothing on a miss, so a bare '<' still
                    // falls through to LESS_THAN.
                    match('=') -> TokenType.LESS_EQUAL
                    match('>') -> TokenType.NOT_EQUAL
                    else -> TokenType.LESS_THAN
                }
            )
            '>' -> addToken(if (match('=')) TokenType.GREATER_EQUAL else TokenType.GREATER_THAN)
            '(' -> addToken(TokenType.LEFT_PAREN)
            ')' -> addToken(TokenType.RIGHT_PAREN)
            '[' -> addToken(TokenType.LEFT_BRACKET)
            ']' -> addToken(TokenType.RIGHT_BRACKET)
            '{' -> addToken(TokenType.LEFT_BRACE)
            '}' -> addToken(TokenType.RIGHT_BRACE)
            ',' -> addToken(TokenType.COMMA)
            // '..' is matched before '.', so a range is not read as two property accesses.
            '.' -> addToken(if (match('.')) TokenType.RANGE else TokenType.DOT)
            ':' -> addToken(TokenType.COLON)
            '@' -> addToken(TokenType.AT)
            '"' -> string()
            else -> when {
                // No sign is read here: -7 is MINUS then NUMBER 7, and the parser applies the
                // minus.
                c.isDigit() -> number()
                c.isLetter() || c == '_' -> identifier()
                else -> addError("Unexpected character '$c'")
            }
        }
    }

    private fun string() {
        val text = StringBuilder()
        while (!isAtEnd() && peek() != '"') {
            val c = advance()
            // A backslash as the last character is kept as is; the loop then ends and the string
            // is reported unterminated.
            if (c == '\\' && !isAtEnd()) {
                // Only these escapes are decoded; any other backslash is kept as written, so a
                // regex such as "\d+" reaches matches() unchanged.
                when (val next = advance()) {
                    '"' -> text.append('"')
                    '\\' -> text.append('\\')
                    'n' -> text.append('\n')
                    't' -> text.append('\t')
                    else -> text.append(c).append(next)
                }
            } else {
                text.append(c)
            }
        }

        // An unterminated string gives an ERROR whose lexeme runs from the opening quote to the
        // end of the source.
        if (isAtEnd()) {
            // Reported at the opening quote, where the string started.
            addError("Unterminated string")
            return
        }

        // The lexeme keeps both quotes; the literal is the decoded text without them.
        advance() // closing quote
        addToken(TokenType.STRING, text.toString())
    }

    private fun number() {
        while (peek().isDigit()) advance()

        // A fraction needs a digit after the dot, so 1..10 stays NUMBER RANGE NUMBER.
        if (peek() == '.' && peekNext().isDigit()) {
            advance()
            while (peek().isDigit()) advance()
        }

        // The lexeme holds only digits and at most one dot between digits, so BigDecimal always
        // parses it, and 1.50 keeps its scale.
        addToken(TokenType.NUMBER, BigDecimal(source.substring(start, current)))
    }

    private fun identifier() {
        // A space ends the word, so "string length" arrives as two IDENTIFIER tokens.
        while (peek().isLetterOrDigit() || peek() == '_') advance()

        // true, false and null are tested before the keyword map; all words match
        // case-sensitively, so "IF" is an IDENTIFIER.
        when (val word = source.substring(start, current)) {
            "true", "false" -> addToken(TokenType.BOOLEAN, word == "true")
            "null" -> addToken(TokenType.NULL)
            else -> addToken(keywords[word] ?: TokenType.IDENTIFIER)
        }
    }

    private fun addToken(type: TokenType, literal: Any? = null) {
        tokens.add(Token(type, source.substring(start, current), literal, Position(startLine, startColumn, start)))
    }

    /**
     * For an ERROR token the literal is the message, while the lexeme is the offending text.
     */
    private fun addError(message: String) = addToken(TokenType.ERROR, message)

    private fun match(expected: Char): Boolean {
        if (peek() != expected) return false
        advance()
        return true
    }

    /**
     * Callers check isAtEnd() or peek() first; this reads source[current] unchecked. Columns are
     * 1-based and count each character, tabs and '\r' included.
     */
    private fun advance(): Char {
        val c = source[current++]
        // A newline starts the next line at column 1.
        if (c == '\n') {
            line++
            column = 1
        } else {
            column++
        }
        return c
    }

    private fun peek(): Char = if (isAtEnd()) '\u0000' else source[current]

    private fun peekNext(): Char = if (current + 1 >= source.length) '\u0000' else source[current + 1]

    private fun isAtEnd(): Boolean = current >= source.length
}
