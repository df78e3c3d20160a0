package ca.solreno.kfeel.parser

/** List literal node */
data class ListLiteralNode(
    val elements: List<ASTNode>,
    override val position: Position
) : ASTNode()
