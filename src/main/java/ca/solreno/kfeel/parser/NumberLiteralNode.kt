/*
 * Syntax-tree node for a numeric literal, held as an exact BigDecimal.
 */
package ca.solreno.kfeel.parser

import java.math.BigDecimal

data class NumberLiteralNode(
    val value: BigDecimal,
    override val position: Position
) : ASTNode()
