package ca.solreno.kfeel.parser

/** Index access node */
data class IndexAccessNode(
    val collection: ASTNode,
    val index: ASTNode,
    override val position: Position
) : ASTNode()
