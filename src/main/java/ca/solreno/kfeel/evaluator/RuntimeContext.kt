/*
 * Resolves variables and built-in functions during evaluation by layering immutable local bindings
 * over a shared FeelContext. Lookups check local bindings first, so a local name shadows a context
 * variable with the same name. The with methods return new instances that keep the same context
 * and functions, so nested scopes never change an outer one.
 */
package ca.solreno.kfeel.evaluator

import ca.solreno.kfeel.api.FeelContext
import ca.solreno.kfeel.api.FeelContextKeyException
import ca.solreno.kfeel.api.FeelValue

class RuntimeContext(
    private val feelContext: FeelContext,
    private val localVariables: Map<String, FeelValue> = emptyMap(),
    private val builtInFunctions: BuiltInFunctions = BuiltInFunctions()
) {
    fun getVariable(name: String): FeelValue {
        // When neither layer has the name, the exception carries every known name from both
        // layers.
        return localVariables[name]
            ?: feelContext.getVariableOrNull(name)
            ?: throw FeelContextKeyException(name, getAllVariableNames())
    }

    fun hasVariable(name: String): Boolean =
        localVariables.containsKey(name) || feelContext.hasVariable(name)

    fun withVariable(name: String, value: FeelValue): RuntimeContext =
        RuntimeContext(feelContext, localVariables + (name to value), builtInFunctions)

    /**
     * Where a key is already bound locally, the value from vars replaces it.
     */
    fun withVariables(vars: Map<String, FeelValue>): RuntimeContext =
        RuntimeContext(feelContext, localVariables + vars, builtInFunctions)

    fun getFunction(name: String): ((List<FeelValue>) -> FeelValue)? =
        builtInFunctions.get(name)

    private fun getAllVariableNames(): Set<String> =
        localVariables.keys + feelContext.getVariableNames()
}
