/*
 * Syntax-tree node for a function call whose arguments are passed by name.
 */
package ca.solreno.kfeel.parser

data class NamedFunctionCallNode(
    val functionName: String,
    val parameters: List<NamedParameter>,
    override val position: Position
) : ASTNode()
