package ca.solreno.kfeel.parser

/**
 * Unary operation node.
 */
data class UnaryOpNode(
    val operator: String,
    val operand: ASTNode,
    override val position: Position
) : ASTNode()
