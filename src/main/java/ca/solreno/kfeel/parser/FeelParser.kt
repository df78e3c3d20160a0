/*
 * Turns a token list into an ASTNode tree for FEEL expressions by recursive descent, with one
 * method per precedence level. expression handles the keyword forms; then logicalOr, logicalAnd,
 * comparison, betweenIn, additive, multiplicative, power, unary, postfix and primary each call the
 * next, tighter level. Every method shares the cursor current, which moves forward as match,
 * advance and consume take tokens. isRangeLiteral and parsePossibleMultiWordFunction read ahead
 * speculatively and then reset the cursor. Failures leave parse() as FeelParseException carrying
 * the source text and a token position.
 */
package ca.solreno.kfeel.parser

import ca.solreno.kfeel.api.FeelParseException

/**
 * tokens is expected to end with an EOF token, since isAtEnd, advance and the lookahead scans stop
 * on it; source is used only as context for exceptions. current is never reset, so each instance
 * parses its token list once.
 */
class FeelParser(
    private val tokens: List<Token>,
    private val source: String = ""
) {
    /**
     * Index of the next unread token; only the backtracking in isRangeLiteral and
     * parsePossibleMultiWordFunction ever moves it back.
     */
    private var current = 0

    fun parse(): ASTNode {
        return try {
            val expr = expression()
            // A token left after a complete expression, as in 1 2 or a < b < c, is an error.
            if (!isAtEnd()) throw FeelParseException("Unexpected token: ${peek().type}", source, peek().position)
            expr
        } catch (e: FeelParseException) {
            // Parser errors pass through unchanged so their own position is kept.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a failed literal cast in primary, is rewrapped at the
            // position of the token the cursor stopped on.
            throw FeelParseException(e.message ?: "Unknown parse error", source, peek().position)
        }
    }

    /**
     * Keyword forms are recognised only here, not in primary, so as an operand of an operator they
     * need parentheses: 1 + (if a then 2 else 3). Each form ends in a call back to expression, so
     * its last part extends as far right as possible; the else branch of if a then b else c + 1 is
     * c + 1.
     */
    private fun expression(): ASTNode {
        return when {
            check(TokenType.IF) -> ifThenElse()
            check(TokenType.FOR) -> forExpression()
            check(TokenType.SOME) || check(TokenType.EVERY) -> quantifierExpression()
            check(TokenType.FUNCTION) -> functionDefinition()
            else -> logicalOr()
        }
    }

    private fun ifThenElse(): ASTNode {
        val ifToken = consume(TokenType.IF, "Expected 'if'")
        val condition = expression()
        consume(TokenType.THEN, "Expected 'then' after condition")
        val thenBranch = expression()
        // Both branches are required; a missing else raises the error from consume.
        consume(TokenType.ELSE, "Expected 'else' (else is mandatory in FEEL)")
        val elseBranch = expression()

        return IfThenElseNode(condition, thenBranch, elseBranch, ifToken.position)
    }

    private fun forExpression(): ASTNode {
        val forToken = consume(TokenType.FOR, "Expected 'for'")
        val iterators = parseIterators()
        consume(TokenType.RETURN, "Expected 'return' after iterators")
        val body = expression()

        return ForExpressionNode(iterators, body, forToken.position)
    }

    private fun quantifierExpression(): ASTNode {
        val quantifier = advance() // SOME or EVERY
        val iterators = parseIterators()
        consume(TokenType.SATISFIES, "Expected 'satisfies' after iterators")
        val condition = expression()

        // The boolean is true for some and false for every.
        return QuantifierNode(
            quantifier.type == TokenType.SOME,
            iterators,
            condition,
            quantifier.position
        )
    }

    /**
     * Each domain is parsed at additive level, so it stops before comparisons, and/or and the ',',
     * 'return' or 'satisfies' that follows; for x in xs, y in [1..3] return x + y yields two
     * iterators in written order.
     */
    private fun parseIterators(): List<Iterator> {
        val iterators = mutableListOf<Iterator>()

        do {
            val name = consume(TokenType.IDENTIFIER, "Expected iterator variable name").lexeme
            consume(TokenType.IN, "Expected 'in' after iterator variable")
            val collection = additive()
            iterators.add(Iterator(name, collection))
        } while (match(TokenType.COMMA))

        return iterators
    }

    /**
     * Parameters are single identifier tokens; an empty list () is allowed, and names are not
     * checked for duplicates.
     */
    private fun functionDefinition(): ASTNode {
        val funcToken = consume(TokenType.FUNCTION, "Expected 'function'")
        consume(TokenType.LEFT_PAREN, "Expected '(' after 'function'")

        val parameters = mutableListOf<String>()
        if (!check(TokenType.RIGHT_PAREN)) {
            do {
                val param = consume(TokenType.IDENTIFIER, "Expected parameter name")
                parameters.add(param.lexeme)
            } while (match(TokenType.COMMA))
        }

        consume(TokenType.RIGHT_PAREN, "Expected ')' after parameters")
        val body = expression()

        return FunctionDefinitionNode(parameters, body, funcToken.position)
    }

    /**
     * Left-associative: a or b or c becomes (a or b) or c. Binary nodes here and in the levels
     * below take previous().position after the right operand is read, which is the last token of
     * the right operand, not the operator.
     */
    private fun logicalOr(): ASTNode {
        var expr = logicalAnd()

        while (match(TokenType.OR)) {
            val operator = previous().lexeme
            val right = logicalAnd()
            expr = BinaryOpNode(expr, operator, right, previous().position)
        }

        return expr
    }

    /**
     * Binds tighter than or, so a or b and c becomes a or (b and c).
     */
    private fun logicalAnd(): ASTNode {
        var expr = comparison()

        while (match(TokenType.AND)) {
            val operator = previous().lexeme
            val right = comparison()
            expr = BinaryOpNode(expr, operator, right, previous().position)
        }

        return expr
    }

    private fun comparison(): ASTNode {
        var expr = betweenIn()

        // A single if, not a loop, so comparisons do not chain: in a < b < c the second '<' is
        // left unconsumed, and parse() reports it.
        if (matchAny(
                TokenType.EQUAL, TokenType.NOT_EQUAL,
                TokenType.LESS_THAN, TokenType.GREATER_THAN,
                TokenType.LESS_EQUAL, TokenType.GREATER_EQUAL
            )
        ) {
            val operator = previous().lexeme
            val right = betweenIn()
            expr = ComparisonNode(expr, operator, right, previous().position)
        }

        return expr
    }

    /**
     * At most one of between, in or instance of is taken per operand, and every operand here is
     * parsed at additive level. That is why in x between 1 and 5 the 'and' is not read as a
     * logical and: additive stops before it and the consume below takes it.
     */
    private fun betweenIn(): ASTNode {
        var expr = additive()

        if (match(TokenType.BETWEEN)) {
            val lower = additive()
            consume(TokenType.AND, "Expected 'and' in between expression")
            val upper = additive()
            expr = BetweenNode(expr, lower, upper, previous().position)
        } else if (match(TokenType.IN)) {
            val collection = additive()
            expr = InNode(expr, collection, previous().position)
        } else if (match(TokenType.INSTANCE)) {
            consume(TokenType.OF, "Expected 'of' after 'instance'")
            // The type name is taken with advance rather than consume so its token type can be
            // checked against the three accepted types, letting function and null serve as type
            // names. At EOF advance does not move and returns the last real token, which then
            // fails the check unless it has one of those types.
            val typeToken = advance()
            if (typeToken.type !in setOf(TokenType.IDENTIFIER, TokenType.FUNCTION, TokenType.NULL)) {
                throw FeelParseException(
                    "Expected type name after 'instance of'",
                    source,
                    typeToken.position
                )
            }
            var typeName = typeToken.lexeme
            // "date and time" is one type name, its words joined with single spaces.
            if (atDateAndTime(typeName)) {
                // The two advances take the 'and' and 'time' tokens that atDateAndTime has just
                // confirmed.
                typeName = listOf(typeName, advance().lexeme, advance().lexeme).joinToString(" ")
            }
            // The node takes the position of the type name's last token, which previous() now
            // returns.
            expr = InstanceOfNode(expr, typeName, previous().position)
        }

        return expr
    }

    /**
     * Left-associative: 1 - 2 - 3 is read as (1 - 2) - 3, which evaluates to -4.
     */
    private fun additive(): ASTNode {
        var expr = multiplicative()

        while (matchAny(TokenType.PLUS, TokenType.MINUS)) {
            val operator = previous().lexeme
            val right = multiplicative()
            expr = BinaryOpNode(expr, operator, right, previous().position)
        }

        return expr
    }

    /**
     * MOD shares this level with multiply and divide and groups left to right: a * b mod c is (a *
     * b) mod c.
     */
    private fun multiplicative(): ASTNode {
        var expr = power()

        while (matchAny(TokenType.MULTIPLY, TokenType.DIVIDE, TokenType.MOD)) {
            val operator = previous().lexeme
            val right = power()
            expr = BinaryOpNode(expr, operator, right, previous().position)
        }

        return expr
    }

    /**
     * Both sides come from unary, so a prefix minus binds tighter than the power operator: -2
     * raised to 2 parses as (-2) raised to 2, giving 4, and a negative exponent such as 2 raised
     * to -1 is accepted. Recursing into power on the right makes 2 raised to 3 raised to 2 equal 2
     * raised to 9, which is 512.
     */
    private fun power(): ASTNode {
        var expr = unary()

        if (match(TokenType.POWER)) {
            val operator = previous().lexeme
            val right = power() // Right-associative
            expr = BinaryOpNode(expr, operator, right, previous().position)
        }

        return expr
    }

    /**
     * Prefixes nest by recursion, so not not x and - -x are both accepted; the node's position is
     * the last token of its operand.
     */
    private fun unary(): ASTNode {
        if (matchAny(TokenType.NOT, TokenType.MINUS)) {
            val operator = previous().lexeme
            val operand = unary()
            return UnaryOpNode(operator, operand, previous().position)
        }

        return postfix()
    }

    /**
     * The loop chains suffixes left to right, as in a.b[1].c. A call suffix is taken only when the
     * expression so far is a bare IdentifierNode, so a '(' after a property access or after
     * another call is left for the caller. Multi-word calls are already built in primary, and
     * further suffixes can follow them here.
     */
    private fun postfix(): ASTNode {
        var expr = primary()

        while (true) {
            when {
                match(TokenType.DOT) -> {
                    val property = consume(
                        TokenType.IDENTIFIER,
                        "Expected property name after '.'"
                    )
                    // The property node takes the position of the property name token.
                    expr = PropertyAccessNode(expr, property.lexeme, property.position)
                }

                match(TokenType.LEFT_BRACKET) -> {
                    expr = parseIndexOrFilter(expr)
                }

                check(TokenType.LEFT_PAREN) && expr is IdentifierNode -> {
                    expr = parseFunctionCall(expr.name, expr.position)
                }

                else -> break
            }
        }

        return expr
    }

    /**
     * The '[' is already consumed. The bracket content is classified by its node type: xs[x > 3],
     * xs[a and b] and xs[x in ys] become filters, while xs[2] or xs[i + 1] become index access.
     * Both nodes take the position of the closing ']'.
     */
    private fun parseIndexOrFilter(collection: ASTNode): ASTNode {
        val indexOrFilter = expression()
        consume(TokenType.RIGHT_BRACKET, "Expected ']' after index/filter")

        // Determine if this is an index access or filter based on the expression
        // Of the binary operators only and/or give a condition; xs[i + 1] is an index.
        return if (indexOrFilter is ComparisonNode ||
            (indexOrFilter is BinaryOpNode && indexOrFilter.operator in setOf("and", "or")) ||
            indexOrFilter is BetweenNode ||
            indexOrFilter is InNode ||
            indexOrFilter is InstanceOfNode
        ) {
            FilterNode(collection, indexOrFilter, previous().position)
        } else {
            IndexAccessNode(collection, indexOrFilter, previous().position)
        }
    }

    private fun primary(): ASTNode {
        return when {
            match(TokenType.NUMBER) -> {
                val token = previous()
                // The lexer's literal value is cast to the expected type; a mismatch throws
                // ClassCastException, which parse() turns into a FeelParseException.
                NumberLiteralNode(token.literal as java.math.BigDecimal, token.position)
            }

            match(TokenType.STRING) -> {
                val token = previous()
                StringLiteralNode(token.literal as String, token.position)
            }

            match(TokenType.BOOLEAN) -> {
                val token = previous()
                BooleanLiteralNode(token.literal as Boolean, token.position)
            }

            match(TokenType.NULL) -> {
                val token = previous()
                NullLiteralNode(token.position)
            }

            match(TokenType.IDENTIFIER) -> {
                val token = previous()
                // Check if this is a multi-word function name
                // Note: 'of' and 'and' are keywords but can be part of function names
                if (check(TokenType.IDENTIFIER) || check(TokenType.OF) || check(TokenType.AND)) {
                    // Try to parse as multi-word function name
                    parsePossibleMultiWordFunction(token)
                } else {
                    IdentifierNode(token.lexeme, token.position)
                }
            }

            match(TokenType.LEFT_PAREN) -> {
                // Check for range literal (1..10) or (1..10], etc.
                if (isRangeLiteral()) {
                    // '(' opens a range with an excluded start, as in (1..10]; otherwise the
                    // parentheses only group.
                    parseRangeLiteral(startInclusive = false)
                } else {
                    val expr = expression()
                    consume(TokenType.RIGHT_PAREN, "Expected ')' after expression")
                    expr
                }
            }

            match(TokenType.LEFT_BRACKET) -> {
                // Check for range literal [1..10] or [1..10)
                if (isRangeLiteral()) {
                    // '[' is either an included-start range such as [1..10) or a list;
                    // isRangeLiteral decides by trial parsing.
                    parseRangeLiteral(startInclusive = true)
                } else {
                    parseListLiteral()
                }
            }

            match(TokenType.LEFT_BRACE) -> {
                parseContextLiteral()
            }

            else -> {
                throw FeelParseException(
                    "Unexpected token: ${peek().type}",
                    source,
                    peek().position
                )
            }
        }
    }

    /**
     * Called right after the first identifier is consumed, so savedPosition points at the token
     * after it. Words are collected and, if '(' follows, become one space-joined call name: the
     * identifiers string and length followed by '(' give "string length". Without '(' the cursor
     * returns to savedPosition and only the first word is returned, leaving the rest for the outer
     * levels. For a and b, 'and' is rejected at once and a comes back alone.
     */
    private fun parsePossibleMultiWordFunction(firstToken: Token): ASTNode {
        // Save current position in case we need to backtrack
        val savedPosition = current
        val nameParts = mutableListOf(firstToken.lexeme)

        // Collect consecutive identifiers, 'of', and 'and' tokens (they can be part of function names)
        while (true) {
            when {
                check(TokenType.IDENTIFIER) -> {
                    nameParts.add(advance().lexeme)
                }

                (check(TokenType.OF) || check(TokenType.AND)) -> {
                    // 'of' could be part of function name if followed by identifier or '('; 'and'
                    // only in "date and time", so flag and contains(s, "a") stays a logical and
                    val nextType = peekAhead(1)?.type
                    // For date and time followed by '(' the words date, and and time are all
                    // collected, giving the name "date and time".
                    val inName = if (check(TokenType.AND)) atDateAndTime(nameParts.last())
                        else nextType == TokenType.IDENTIFIER || nextType == TokenType.LEFT_PAREN
                    if (inName) {
                        nameParts.add(advance().lexeme)
                    } else {
                        // Keyword is part of expression, not function name; stop collecting
                        break
                    }
                }

                else -> break
            }
        }

        // If we have a left paren after the name parts, it's a function call
        return if (check(TokenType.LEFT_PAREN)) {
            val functionName = nameParts.joinToString(" ")
            // The call's position is that of the first word.
            parseFunctionCall(functionName, firstToken.position)
        } else {
            // Not a function call, backtrack and return identifier
            current = savedPosition
            IdentifierNode(firstToken.lexeme, firstToken.position)
        }
    }

    /**
     * True when word is "date" and the next tokens are "and time", the one name that holds 'and'.
     */
    private fun atDateAndTime(word: String): Boolean =
        word == "date" && check(TokenType.AND) && peekAhead(1)?.lexeme == "time"

    /**
     * Returns null past the end of the list instead of throwing.
     */
    private fun peekAhead(offset: Int): Token? {
        val index = current + offset
        return if (index < tokens.size) tokens[index] else null
    }

    /**
     * Whether the call is named or positional is decided once, before the first argument, so all
     * arguments use the same style. An empty list () gives a call with no arguments.
     */
    private fun parseFunctionCall(name: String, position: Position): ASTNode {
        consume(TokenType.LEFT_PAREN, "Expected '(' after function name")
        if (isNamedArgument()) return parseNamedFunctionCall(name, position)
        val arguments = mutableListOf<ASTNode>()

        if (!check(TokenType.RIGHT_PAREN)) {
            do {
                arguments.add(expression())
            } while (match(TokenType.COMMA))
        }

        consume(TokenType.RIGHT_PAREN, "Expected ')' after function arguments")
        return FunctionCallNode(name, arguments, position)
    }

    /**
     * True when the next tokens are one or more words followed by ':', as in "start position: 3".
     */
    private fun isNamedArgument(): Boolean {
        // The scan stops at the first non-identifier token, which the final EOF guarantees exists;
        // f(x) gives false because ')' follows x, while f(start position: 3) gives true.
        var index = current
        while (tokens[index].type == TokenType.IDENTIFIER) index++
        return index > current && tokens[index].type == TokenType.COLON
    }

    /**
     * Every argument is "name: expression"; the parameters keep the order they were written in,
     * and a name of several words is joined with single spaces, like multi-word function names.
     */
    private fun parseNamedFunctionCall(name: String, position: Position): ASTNode {
        val parameters = mutableListOf<NamedParameter>()
        do {
            val nameParts = mutableListOf(consume(TokenType.IDENTIFIER, "Expected parameter name").lexeme)
            while (check(TokenType.IDENTIFIER)) nameParts.add(advance().lexeme)
            consume(TokenType.COLON, "Expected ':' after parameter name")
            parameters.add(NamedParameter(nameParts.joinToString(" "), expression()))
        } while (match(TokenType.COMMA))

        consume(TokenType.RIGHT_PAREN, "Expected ')' after function arguments")
        return NamedFunctionCallNode(name, parameters, position)
    }

    /**
     * Check if we're looking at a range literal by scanning ahead.
     * Range: expression .. expression followed by ] or )
     */
    private fun isRangeLiteral(): Boolean {
        // Trial-parses an expression from the cursor and checks for '..'; the cursor is restored
        // on every path, and any exception counts as false. [1..10] gives true, while [1, 2] or
        // (a) give false. When true, parseRangeLiteral parses the start expression a second time.
        val saved = current
        try {
            // Try to parse an expression
            expression()
            // Check for RANGE token
            if (check(TokenType.RANGE)) {
                // Reset and report true
                current = saved
                return true
            }
            current = saved
            return false
        } catch (e: Exception) {
            current = saved
            return false
        }
    }

    private fun parseRangeLiteral(startInclusive: Boolean): ASTNode {
        val start = expression()
        consume(TokenType.RANGE, "Expected '..' in range literal")
        val end = expression()
        // At EOF advance does not move and returns the last real token, so an unclosed [1..10
        // reports its error at the position of 10.
        val endToken = advance() // Should be RIGHT_BRACKET or RIGHT_PAREN
        val endInclusive = when (endToken.type) {
            TokenType.RIGHT_BRACKET -> true
            TokenType.RIGHT_PAREN -> false
            else -> throw FeelParseException(
                "Expected ']' or ')' to close range literal",
                source,
                endToken.position
            )
        }
        // The node takes the position of the closing token; the two ends may differ in
        // inclusiveness, as in [1..10).
        return RangeLiteralNode(start, end, startInclusive, endInclusive, endToken.position)
    }

    /**
     * previous() is the '[' consumed in primary, so the list takes its position; [] gives an empty
     * list.
     */
    private fun parseListLiteral(): ASTNode {
        val startToken = previous()
        val elements = mutableListOf<ASTNode>()

        if (!check(TokenType.RIGHT_BRACKET)) {
            do {
                elements.add(expression())
            } while (match(TokenType.COMMA))
        }

        consume(TokenType.RIGHT_BRACKET, "Expected ']' after list elements")
        return ListLiteralNode(elements, startToken.position)
    }

    /**
     * previous() is the '{'. A string key contributes its literal value, an identifier key its
     * lexeme. Entries stay in written order, and a repeated key is kept as a second pair rather
     * than replacing the first.
     */
    private fun parseContextLiteral(): ASTNode {
        val startToken = previous()
        val entries = mutableListOf<Pair<String, ASTNode>>()

        if (!check(TokenType.RIGHT_BRACE)) {
            do {
                // Accept either string literals or identifiers as keys
                val key = when {
                    match(TokenType.STRING) -> previous().literal as String
                    match(TokenType.IDENTIFIER) -> previous().lexeme
                    else -> throw FeelParseException(
                        "Expected string or identifier as context key",
                        source,
                        peek().position
                    )
                }
                consume(TokenType.COLON, "Expected ':' after context key")
                val value = expression()
                entries.add(key to value)
            } while (match(TokenType.COMMA))
        }

        consume(TokenType.RIGHT_BRACE, "Expected '}' after context entries")
        return ContextLiteralNode(entries, startToken.position)
    }

    // Utility methods

    private fun match(type: TokenType): Boolean {
        if (check(type)) {
            advance()
            return true
        }
        return false
    }

    /**
     * Types are tried in argument order, and at most one token is consumed.
     */
    private fun matchAny(vararg types: TokenType): Boolean {
        for (type in types) {
            if (check(type)) {
                advance()
                return true
            }
        }
        return false
    }

    /**
     * Returns false at EOF for every type, EOF included, so loops built on check or match always
     * stop there.
     */
    private fun check(type: TokenType, lookahead: Int = 0): Boolean {
        if (isAtEnd()) return false
        return tokens[current + lookahead].type == type
    }

    /**
     * Never moves past EOF; there it returns previous(), the last real token, not EOF itself.
     */
    private fun advance(): Token {
        if (!isAtEnd()) current++
        return previous()
    }

    private fun isAtEnd(): Boolean = peek().type == TokenType.EOF

    private fun peek(): Token = tokens[current]

    /**
     * The last consumed token; most nodes take their position from it.
     */
    private fun previous(): Token = tokens[current - 1]

    /**
     * The found lexeme is appended to the message, as in "Expected ')' after expression, got 'x'",
     * and the error is reported at that token's position.
     */
    private fun consume(type: TokenType, message: String): Token {
        if (check(type)) return advance()
        throw FeelParseException(message + ", got '${peek().lexeme}'", source, peek().position)
    }
}
