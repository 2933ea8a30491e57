/*
 * Turns command names written as "name:version" into numeric ids from
 * EMVCommandLookUpTable.calculateId and redirects some ids to others. The constructor runs the
 * init block on the new mapper, so the registration methods can be called there. solve splits the
 * name, applies the optional transform, computes the id and then returns the redirect registered
 * for that id, or the id itself.
 */
package com.welvetix.pos.service.zec.emv

class CommandMapper(init: CommandMapper.() -> Unit = {}) {

    /**
     * return new name and version (nullable is passed name and version)
     * example:
     * > locale:31 to locale:32
     * return "locale" to 32
     */
    var transform: ((name: String, version: Int) -> Pair<String, Int>?)? = null
    // Keys are origin ids. Values are lambdas so that custom can call its solver at each solve.
    private val map = mutableMapOf<Int, () -> Int>()

    init {
        init()
    }

    // For example, after unidirectional("a:1", "b:2"), solve("a:1") returns the id of b:2. Only
    // one redirect is followed, so chains are not resolved.
    fun solve(name: String): Int {
        var rawParams = nameSegments(name)
        transform?.invoke(rawParams.first, rawParams.second)?.let {
            rawParams = it
        }
        val id = identifyCommand(rawParams.first, rawParams.second)

        return map[id]?.invoke() ?: id
    }

    fun has(name: String): Boolean {
        // Unlike solve, this does not apply transform; it checks only whether the id has a
        // registered redirect.
        val pair = nameSegments(name)
        val id = identifyCommand(pair.first, pair.second)
        return map.containsKey(id)
    }

    fun bidirectional(forward: String, backward: String) = apply {
        val forwardPair = nameSegments(forward)
        val backwardPair = nameSegments(backward)

        val forwardCommandId = identifyCommand(forwardPair.first, forwardPair.second)
        val backwardCommandId = identifyCommand(backwardPair.first, backwardPair.second)
        // Later registrations for the same id replace earlier ones.
        map[forwardCommandId] = { backwardCommandId }
        map[backwardCommandId] = { forwardCommandId }
    }

    fun unidirectional(from: String, to: String) = apply {
        val originPair = nameSegments(from)
        val redirectPair = nameSegments(to)

        val originCommandId = identifyCommand(originPair.first, originPair.second)
        val redirectCommandId = identifyCommand(redirectPair.first, redirectPair.second)
        map[originCommandId] = { redirectCommandId }
    }

    fun custom(
        name: String,
        customSolver: (name: String, version: Int) -> Pair<String, Int>?,
    ) = apply {
        val originPair = nameSegments(name)
        val id = identifyCommand(originPair.first, originPair.second)

        map[id] = {
            customSolver(originPair.first, originPair.second)?.let {
                identifyCommand(it.first, it.second)
            } ?: id
        }
    }

    private fun nameSegments(name: String) =
        name.trim(':').split(':').let {
            val first = it.getOrNull(0) ?: ""
            val second = it.getOrNull(1)?.toInt() ?: 0
            first to second
        }

    private fun identifyCommand(name: String, version: Int) =
        EMVCommandLookUpTable.calculateId(name, version)
}
