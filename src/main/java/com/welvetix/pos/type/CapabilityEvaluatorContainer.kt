/*
 * Maps capability names to evaluators. Callers receive copies of the keys and values.
 */
package com.welvetix.pos.type

class CapabilityEvaluatorContainer {
    private val map = mutableMapOf<String, CapabilityEvaluator>()

    /**
     * Returns a snapshot, so later adds do not change a set already handed out.
     */
    internal val names get(): Set<String> = map.keys.toSet()

    internal val evaluators: Collection<CapabilityEvaluator> get() = map.values.toList()

    internal val count get(): Int = map.size

    fun add(key: String, value: CapabilityEvaluator) {
        when {
            map.containsKey(key) -> throw IllegalArgumentException("$key capability evaluator already exists on container")
            else -> map[key] = value
        }
    }

    fun has(name: String): Boolean = map.containsKey(name)

    /**
     * Throws a NullPointerException when the name is not registered, so check has first.
     */
    operator fun get(name: String) = map[name]!!

    /**
     * Neither operand is changed. On duplicate keys the evaluator from another wins.
     */
    operator fun plus(another: CapabilityEvaluatorContainer): CapabilityEvaluatorContainer {
        return CapabilityEvaluatorContainer().also {
            it.map.putAll(this.map)
            it.map.putAll(another.map)
        }
    }

    operator fun plusAssign(another: CapabilityEvaluatorContainer) {
        map.putAll(another.map)
    }

    operator fun contains(name: String): Boolean = has(name)
}
