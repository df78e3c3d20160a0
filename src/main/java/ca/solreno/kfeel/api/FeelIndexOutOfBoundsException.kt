package ca.solreno.kfeel.api

/**
 * Exception thrown when a list index is out of bounds.
 */
class FeelIndexOutOfBoundsException(
    val index: Int,
    val size: Int
) : FeelEvaluationException("Index $index out of bounds for list of size $size (FEEL uses 1-based indexing)")
