package ca.solreno.kfeel.parser

/** Identifier node */
data class IdentifierNode(
    val name: String,
    override val position: Position
) : ASTNode()
