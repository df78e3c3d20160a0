package ca.solreno.kfeel.api

/**
 * Exception thrown when a type mismatch occurs.
 */
class FeelTypeException(
    val expected: String,
    val actual: String,
    val value: Any?
) : FeelEvaluationException("Expected type $expected but got $actual: $value")
