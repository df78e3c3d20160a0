/*
 * Syntax-tree node for a string literal. The generated data-class equality also compares position.
 */
package ca.solreno.kfeel.parser

data class StringLiteralNode(
    val value: String,
    override val position: Position
) : ASTNode()
