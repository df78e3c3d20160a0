package ca.solreno.kfeel.api

/**
 * Exception thrown when accessing a non-existent variable in a context.
 */
class FeelContextKeyException(
    val key: String,
    val availableKeys: Set<String>
) : FeelEvaluationException("Key '$key' not found in context. Available keys: $availableKeys")
