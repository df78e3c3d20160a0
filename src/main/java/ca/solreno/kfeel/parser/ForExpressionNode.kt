package ca.solreno.kfeel.parser

/**
 * For expression: for x in list return expr
 */
data class ForExpressionNode(
    val iterators: List<Iterator>,
    val body: ASTNode,
    override val position: Position
) : ASTNode()
