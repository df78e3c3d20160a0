package ca.solreno.kfeel.parser

/**
 * Filter expression: list[condition]
 */
data class FilterNode(
    val collection: ASTNode,
    val condition: ASTNode,
    override val position: Position
) : ASTNode()
