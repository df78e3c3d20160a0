package ca.solreno.kfeel.api

/**
 * Exception thrown when an invalid operation is attempted.
 */
class FeelOperationException(
    val operation: String,
    val leftType: String,
    val rightType: String
) : FeelEvaluationException("Cannot perform operation $operation on types $leftType and $rightType")
