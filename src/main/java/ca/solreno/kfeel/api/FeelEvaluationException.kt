package ca.solreno.kfeel.api

/**
 * Exception thrown when a FEEL expression fails during evaluation.
 */
open class FeelEvaluationException(
    message: String,
    cause: Throwable? = null
) : FeelException(message, cause)
