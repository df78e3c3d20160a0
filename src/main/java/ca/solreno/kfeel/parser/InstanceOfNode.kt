package ca.solreno.kfeel.parser

/** Instance of expression node */
data class InstanceOfNode(
    val value: ASTNode,
    val typeName: String,
    override val position: Position
) : ASTNode()
