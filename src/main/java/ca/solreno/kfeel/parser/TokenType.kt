/*
 * Enumerates the kinds a Token's type can take: literals, keywords, identifiers, operators,
 * delimiters and special markers.
 */
package ca.solreno.kfeel.parser

/**
 * Token types for FEEL expression language.
 */
enum class TokenType {
    // Literals
    NUMBER,
    STRING,
    BOOLEAN,
    /**
     * NUMBER through NULL are the kinds for which Token.toString includes the literal value.
     */
    NULL,

    // Keywords
    IF,
    THEN,
    ELSE,
    FOR,
    IN,
    RETURN,
    SOME,
    EVERY,
    SATISFIES,
    AND,
    OR,
    NOT,
    BETWEEN,
    INSTANCE,
    OF,
    FUNCTION,
    EXTERNAL,

    // Identifiers
    IDENTIFIER,

    // Operators
    PLUS,           // +
    MINUS,          // -
    MULTIPLY,       // *
    DIVIDE,         // /
    /**
     * Spelled with two asterisks, so it begins with the same character as MULTIPLY.
     */
    POWER,          // **
    MOD,            // mod
    EQUAL,          // =
    NOT_EQUAL,      // !=
    LESS_THAN,      // <
    GREATER_THAN,   // >
    LESS_EQUAL,     // <=
    GREATER_EQUAL,  // >=

    // Delimiters
    LEFT_PAREN,     // (
    RIGHT_PAREN,    // )
    LEFT_BRACKET,   // [
    RIGHT_BRACKET,  // ]
    LEFT_BRACE,     // {
    RIGHT_BRACE,    // }
    COMMA,          // ,
    DOT,            // .
    COLON,          // :
    /**
     * Two dots, so it begins with the same character as DOT.
     */
    RANGE,          // ..
    AT,             // @

    // Special
    EOF,
    ERROR
}
