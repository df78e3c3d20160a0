package ca.solreno.kfeel.parser

/** Iterator binding a variable name to a collection */
data class Iterator(
    val variableName: String,
    val collection: ASTNode
)
