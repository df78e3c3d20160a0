package ca.solreno.kfeel.api

/**
 * Exception thrown when invalid arguments are passed to a function.
 */
class FeelInvalidArgumentException(
    val functionName: String,
    message: String
) : FeelEvaluationException("Invalid argument for function '$functionName': $message")
