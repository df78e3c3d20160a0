/*
 * Syntax node for a literal true or false, with its position.
 */
package ca.solreno.kfeel.parser

data class BooleanLiteralNode(
    val value: Boolean,
    override val position: Position
) : ASTNode()
