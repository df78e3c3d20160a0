package ca.solreno.kfeel.parser

/**
 * Quantified expression: `some x in list satisfies condition` / `every x in list satisfies condition`
 *
 * DMN quantified expressions support multiple iterators:
 *   some i in [1,2,3], j in [2,3,4] satisfies i < j
 */
data class QuantifierNode(
    val isSome: Boolean,      // true = some, false = every
    val iterators: List<Iterator>,
    val condition: ASTNode,
    override val position: Position
) : ASTNode()
