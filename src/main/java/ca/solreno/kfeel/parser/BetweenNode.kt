/*
 * Syntax node testing whether a value falls between lower and upper bounds.
 */
package ca.solreno.kfeel.parser

data class BetweenNode(
    val value: ASTNode,
    val lower: ASTNode,
    val upper: ASTNode,
    override val position: Position
) : ASTNode()
