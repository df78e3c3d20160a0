/*
 * Sealed base of the FEEL exceptions, so direct subclasses stay in this package.
 */
package ca.solreno.kfeel.api

sealed class FeelException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
