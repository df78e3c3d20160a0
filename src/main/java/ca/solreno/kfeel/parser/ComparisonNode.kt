/*
 * Syntax node comparing two subtrees, with the operator stored as text.
 */
package ca.solreno.kfeel.parser

data class ComparisonNode(
    val left: ASTNode,
    val operator: String,
    val right: ASTNode,
    override val position: Position
) : ASTNode()
