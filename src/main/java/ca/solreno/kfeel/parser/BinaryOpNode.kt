/*
 * Syntax node joining two operand subtrees with an operator kept as text.
 */
package ca.solreno.kfeel.parser

data class BinaryOpNode(
    val left: ASTNode,
    val operator: String,
    val right: ASTNode,
    override val position: Position
) : ASTNode()
