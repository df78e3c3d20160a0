/*
 * Syntax node for key and expression entries, kept as a list in given order.
 */
package ca.solreno.kfeel.parser

data class ContextLiteralNode(
    val entries: List<Pair<String, ASTNode>>,
    override val position: Position
) : ASTNode()
