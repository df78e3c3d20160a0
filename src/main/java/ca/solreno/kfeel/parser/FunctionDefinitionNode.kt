package ca.solreno.kfeel.parser

/** Function definition node */
data class FunctionDefinitionNode(
    val parameters: List<String>,
    val body: ASTNode,
    override val position: Position
) : ASTNode()
