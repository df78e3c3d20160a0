package ca.solreno.kfeel.parser

/** If-then-else expression node */
data class IfThenElseNode(
    val condition: ASTNode,
    val thenBranch: ASTNode,
    val elseBranch: ASTNode,
    override val position: Position
) : ASTNode()
