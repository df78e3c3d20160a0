/*
 * Root of a sealed syntax tree; every node records its source position.
 */
package ca.solreno.kfeel.parser

sealed class ASTNode {
    abstract val position: Position
}
