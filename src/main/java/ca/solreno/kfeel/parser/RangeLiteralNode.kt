/*
 * Interval node whose bounds are subtrees, with each end inclusive or exclusive on its own.
 */
package ca.solreno.kfeel.parser

data class RangeLiteralNode(
    val start: ASTNode,
    val end: ASTNode,
    val startInclusive: Boolean, // [ or (
    val endInclusive: Boolean,   // ] or )
    override val position: Position
) : ASTNode()
