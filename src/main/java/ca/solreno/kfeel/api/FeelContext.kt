package ca.solreno.kfeel.api

/**
 * Evaluation context for FEEL expressions.
 * Holds variables and their values for expression evaluation.
 */
class FeelContext {
    /**
     * Every stored value is already a FeelValue, since setVariable converts on the way in; a
     * repeated name replaces the earlier value.
     */
    private val variables: MutableMap<String, FeelValue> = mutableMapOf()

    companion object {
        /**
         * Create a context from a map of variable names to values.
         */
        fun from(variables: Map<String, Any?>): FeelContext {
            val context = FeelContext()
            // Entries are applied in the map's iteration order through setVariable, so each value
            // is converted with FeelValue.from.
            variables.forEach { (name, value) ->
                context.setVariable(name, value)
            }
            return context
        }

        /**
         * Create a context from name/value pairs.
         */
        fun of(vararg pairs: Pair<String, Any?>): FeelContext {
            val context = FeelContext()
            // Pairs are applied left to right, so a repeated name keeps the value of its last
            // pair.
            pairs.forEach { (name, value) ->
                context.setVariable(name, value)
            }
            return context
        }
    }

    /**
     * Set a variable in the context.
     * Accepts any Kotlin value and converts to FeelValue.
     */
    fun setVariable(name: String, value: Any?) {
        variables[name] = FeelValue.from(value)
    }

    /**
     * Get a variable from the context.
     * @throws FeelContextKeyException if the variable is not found
     */
    fun getVariable(name: String): FeelValue {
        // A name stored with a null value still resolves here, because setVariable stores the
        // converted value rather than skipping it.
        return variables[name] ?: throw FeelContextKeyException(name, variables.keys)
    }

    /**
     * Get a variable from the context, or null if not found.
     */
    fun getVariableOrNull(name: String): FeelValue? {
        return variables[name]
    }

    /**
     * Check if a variable exists in the context.
     */
    fun hasVariable(name: String): Boolean {
        return variables.containsKey(name)
    }

    /**
     * Remove a variable from the context.
     */
    fun removeVariable(name: String) {
        variables.remove(name)
    }

    /**
     * Clear all variables.
     */
    fun clear() {
        variables.clear()
    }

    /**
     * Get all variable names.
     */
    fun getVariableNames(): Set<String> {
        // Returns a copy, so later changes to the context do not show up in the returned set.
        return variables.keys.toSet()
    }

    /**
     * Convert to FeelValue.Context for use in evaluation.
     */
    fun toFeelContext(): FeelValue.Context {
        // Takes a snapshot of the variables; values set after this call are not seen by the
        // returned context.
        return FeelValue.Context(variables.toMap())
    }
}
