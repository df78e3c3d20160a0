package ca.solreno.kfeel.parser

/** Function call node (not an operator, but an invocation) */
data class FunctionCallNode(
    val functionName: String,
    val arguments: List<ASTNode>,
    override val position: Position
) : ASTNode()
