package ca.solreno.kfeel.parser

/** In expression node (value in collection) */
data class InNode(
    val value: ASTNode,
    val collection: ASTNode,
    override val position: Position
) : ASTNode()
