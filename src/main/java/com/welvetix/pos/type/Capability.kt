/*
 * Answers whether named capabilities hold by running evaluators from a
 * CapabilityEvaluatorContainer. Results are never cached: each check or evaluate call runs the
 * registered evaluators again. For names with no evaluator, the two flags choose between throwing
 * and a default answer. Capabilities combine by merging their containers.
 */
package com.welvetix.pos.type

import com.welvetix.pos.exception.ZoopCapabilityException

class Capability(private val container: CapabilityEvaluatorContainer) {
    private var defaultResultOnMissingCapability = false
    private var shouldThrowIfMissingCapabilityEvaluator = false

    fun getAllCapabilitiesName(): Set<String> = container.names

    fun setThrowsIfMissingCapability(value: Boolean) {
        shouldThrowIfMissingCapabilityEvaluator = value
    }

    fun setDefaultResultOnMissingCapability(value: Boolean) {
        this.defaultResultOnMissingCapability = value
    }

    /**
     * An empty container has no absents, so the result is true.
     */
    fun isOk(): Boolean = evaluate().absents.none()

    @Throws(ZoopCapabilityException::class)
    fun isAbsent(name: String): Boolean = !check(name)

    @Throws(ZoopCapabilityException::class)
    fun isPresent(name: String): Boolean = check(name)

    @Throws(ZoopCapabilityException::class)
    private fun check(name: String): Boolean {
        // A known name still runs every evaluator, not just the one asked for.
        return when (name) {
            in container.names -> evaluate().presents.contains(name)
            else -> when {
                // Throwing takes precedence over the default result.
                shouldThrowIfMissingCapabilityEvaluator -> throw ZoopCapabilityException("missing capability evaluator for \"$name\"")
                else -> defaultResultOnMissingCapability
            }
        }
    }

    fun evaluate(): EvaluationResult {
        val presentNames = mutableSetOf<String>()
        val absentNames = mutableSetOf<String>()

        container.names.forEach { name ->
            if (evaluateCapability(name)) {
                presentNames += name
            } else {
                absentNames += name
            }
        }

        return EvaluationResult(presentNames.toList(), absentNames.toList())
    }

    private fun evaluateCapability(name: String): Boolean {
        return getCapabilityEvaluator(name).evaluate()
    }

    /**
     * An unknown key throws a NullPointerException from the container's get.
     */
    fun getCapabilityEvaluator(key: String): CapabilityEvaluator {
        return container[key]
    }

    /**
     * Builds a new container in which the other side's evaluators win on duplicate names. Both
     * flags start false again.
     */
    operator fun plus(another: Capability): Capability {
        return Capability(container + another.container)
    }

    /**
     * Mutates this container in place and overwrites duplicates, bypassing add's duplicate check.
     */
    operator fun plusAssign(another: Capability) {
        container += another.container
    }

    fun contains(name: String): Boolean = container.contains(name)

    data class EvaluationResult(val presents: Iterable<String>, val absents: Iterable<String>)
}
