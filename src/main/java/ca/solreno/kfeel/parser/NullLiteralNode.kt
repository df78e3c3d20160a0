/*
 * Syntax-tree node for a null literal, carrying only its source position.
 */
package ca.solreno.kfeel.parser

data class NullLiteralNode(
    override val position: Position
) : ASTNode()
