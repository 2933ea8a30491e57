/*
 * Turns a raw EMV command string into an EMVCommand. It cuts a three-character name and a binary
 * version block from fixed positions, passes both through a rename function, and looks the
 * resulting id up among registered command classes. Two companion maps hold the registrations,
 * shared commands under version 0 and versioned commands under their own number, both keyed by
 * calculateId. These maps are shared by every instance and filled by the first instance that finds
 * them empty. lookup asks mapper.solve for an id from text such as "CHR:20", checks the shared map
 * before the versioned one, and hands the class it finds to instanceEmvCommand.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.math.abs
import kotlin.reflect.KClass

class EMVCommandLookUpTable(private val mapper: CommandMapper = CommandMapper()) {

    /**
     * The positions can be changed; with the defaults the name is command[0, 3) and the version is
     * the single character at index 6, because commandVersionEndIndex is 6 + 1 = 7.
     */
    var commandNameStartIndex: Int = 0
    var commandNameEndIndex: Int = 3
    var commandVersionStartIndex: Int = 6
    var versionSizeInBytes: Int = 1
    /**
     * Gets the name block, the decoded version and the whole command, and returns the name and
     * version that the id is built from; it starts as StandardTransform.
     */
    var transform: (CharSequence, Int, CharSequence) -> Pair<String, Int> = StandardTransform

    init {
        // The caches live in the companion object, so only the first instance that sees a cache
        // empty fills it, and later instances reuse the same entries.
        if (COMMAND_VERSIONED_CACHE.isEmpty()) loadVersionedCommands()
        if (COMMAND_SHARED_CACHE.isEmpty()) loadSharedCommands()
    }

    val commandVersionEndIndex: Int
        get() = commandVersionStartIndex + versionSizeInBytes

    /**
     * The same simple name gets a distinct key for each version, e.g. PIX at 1 and at 4, because
     * the version is XORed into the name hash.
     */
    private fun loadVersionedCommands() {
        COMMAND_VERSIONED_CACHE.apply {
            cacheCommand(this, EMVCommands.V1.PIX::class, 1)
            cacheCommand(this, EMVCommands.V4.PIX::class, 4)
            cacheCommand(this, EMVCommands.V20.CHR::class, 20)
            cacheCommand(this, EMVCommands.V21.SCR::class, 21)
            cacheCommand(this, EMVCommands.V22.CHR::class, 22)
        }
    }

    /**
     * Every shared command is cached under version 0, so its key is the plain hash of its simple
     * name.
     */
    private fun loadSharedCommands() {
        COMMAND_SHARED_CACHE.apply {
            listOf(
                EMVCommands.Shared.OPN::class,
                EMVCommands.Shared.DWK::class,
                EMVCommands.Shared.CKE::class,
                EMVCommands.Shared.CLO::class,
                EMVCommands.Shared.CPS::class,
                EMVCommands.Shared.DSA::class,
                EMVCommands.Shared.DSP::class,
                EMVCommands.Shared.END::class,
                EMVCommands.Shared.GIN::class,
                EMVCommands.Shared.GPN::class,
                EMVCommands.Shared.GTK::class,
                EMVCommands.Shared.GTS::class,
                EMVCommands.Shared.RMC::class,
                EMVCommands.Shared.TLI::class,
                EMVCommands.Shared.TLR::class,
                EMVCommands.Shared.TLE::class,
                EMVCommands.Shared.TLX::class,
                EMVCommands.Shared.VOL::class,
                EMVCommands.Shared.VOI::class,
                EMVCommands.Shared.VTF::class,
                EMVCommands.Shared.VTS::class,
                EMVCommands.Shared.VTL::class,
                EMVCommands.Shared.TKN::class,
                EMVCommands.Shared.LGN::class,
                EMVCommands.Shared.DSB::class,
                EMVCommands.Shared.QRC::class,
                EMVCommands.Shared.VIX::class,
                EMVCommands.Shared.ECC::class,
                EMVCommands.Shared.FNC::class,
                EMVCommands.Shared.GCR::class,
                EMVCommands.Shared.GOC::class,
                EMVCommands.Shared.LOP::class,
                EMVCommands.Shared.CPF::class,
                EMVCommands.Shared.REP::class,
                EMVCommands.Shared.GDU::class,
                EMVCommands.Shared.FPS::class,
                EMVCommands.Shared.FPF::class,
                EMVCommands.Shared.CSR::class,
                EMVCommands.Shared.SMS::class,
                EMVCommands.Shared.ECL::class,
                EMVCommands.Shared.PPComp_Status::class
            ).forEach { kClass ->
                cacheCommand(this, kClass, 0)
            }
        }
    }

    private fun cacheCommand(
        cache: MutableMap<Int, CommandEntity>,
        commandClass: KClass<*>,
        versionNumber: Int
    ) {
        // The key comes from the class's simple name, e.g. "CHR", so a command is found only when
        // its name block, after transform, leads to that same id.
        val commandName = commandClass.simpleName!!

        // A later registration with the same id overwrites the earlier one in that map.
        cache[calculateId(
            commandName,
            versionNumber
        )] = CommandEntity(commandClass, versionNumber, commandName)
    }

    fun lookup(command: CharSequence): EMVCommand? {
        // An empty command returns null before any slicing is attempted.
        if (command.isEmpty()) return null

        val commandNameBlock: CharSequence = selectCommandNameBlock(command)
        val commandVersionBlock = selectCommandVersionBlock(command)

        // The version block holds the binary version that EMVCommand writes, e.g. the byte 0x14
        // for version 20, so it is read as a number of its bytes and not as decimal digits.
        val versionNumber =
            commandVersionBlock.fold(0) { acc, character -> acc.shl(8) or character.code }
        // The transform may rename the command using its full text; StandardTransform turns TLR
        // into TLX when index 11 holds '2'.
        val pair = transform?.invoke(
            commandNameBlock,
            versionNumber, command
        ) ?: (commandNameBlock to versionNumber)
        val (name, version) = pair
        // The id comes from mapper.solve and is then looked up in caches keyed by calculateId.
        val targetId = mapper.solve("$name:$version")

        return instanceEmvCommand(searchCommand(targetId))
    }

    /**
     * The shared map is checked first, so a shared entry wins over a versioned entry with the same
     * id; the result is null when neither map holds the id.
     */
    private fun searchCommand(targetId: Int): KClass<out Any>? {
        return COMMAND_SHARED_CACHE[targetId]?.klass
            ?: COMMAND_VERSIONED_CACHE[targetId]?.klass
    }

    private fun selectCommandNameBlock(command: CharSequence): CharSequence {
        // With the defaults this is 0 + 3 = 3, the shortest command from which the name can be
        // cut.
        val commandLength =
            commandNameStartIndex + abs(commandNameEndIndex - commandNameStartIndex)
        return if (command.length >= commandLength) {
            command.subSequence(commandNameStartIndex, commandNameEndIndex)
        } else INVALID_COMMAND_NAME.subSequence(0, INVALID_COMMAND_NAME.lastIndex)
    }

    private fun selectCommandVersionBlock(command: CharSequence): CharSequence {
        // With the defaults the minimum is 0 + 3 + 3 + 1 = 7, enough to reach the version
        // character at index 6; shorter commands fall back to version zero.
        val commandLength =
            commandNameStartIndex +
                    abs(commandNameEndIndex - commandNameStartIndex) +
                    3 + // fixed space between name and version
                    abs(commandVersionEndIndex - commandVersionStartIndex)
        // Shared names always resolve to version 0, whatever the command carries, which matches
        // how they were cached.
        return if (isSharedCommand(command)) COMMAND_VERSION_ZERO.subSequence(
            0,
            COMMAND_VERSION_ZERO.length
        )
        else if (command.length >= commandLength) {
            command.subSequence(commandVersionStartIndex, commandVersionEndIndex)
        } else {
            COMMAND_VERSION_ZERO.subSequence(0, COMMAND_VERSION_ZERO.length)
        }
    }

    private fun isSharedCommand(command: CharSequence): Boolean {
        // The name is resolved as if its version were 0, the version under which every shared
        // command was cached.
        val name = selectCommandNameBlock(command)
        val possibleSolve = mapper.solve("$name:0")

        return COMMAND_SHARED_CACHE.containsKey(possibleSolve)
    }

    @Suppress("LocalVariableName")
    private data class CommandEntity(
        val klass: KClass<*>,
        val version: Int,
        val name: String
    ) {
        /**
         * Identity is the same id used as the cache key, so two entities with equal name and
         * version compare equal even when their classes differ.
         */
        val id: Int
            get() = calculateId(name, version)

        override fun hashCode(): Int {
            return id
        }

        override fun equals(other: Any?): Boolean {
            return id == (other as? CommandEntity)?.id
        }
    }

    companion object {
        @Suppress("SpellCheckingInspection")
        private val INVALID_COMMAND_NAME = "?"

        @Suppress("SpellCheckingInspection")
        private val COMMAND_VERSION_ZERO = "\u0000"

        @Suppress("SpellCheckingInspection")
        private val COMMAND_VERSIONED_CACHE = mutableMapOf<Int, CommandEntity>()

        @Suppress("SpellCheckingInspection")
        private val COMMAND_SHARED_CACHE = mutableMapOf<Int, CommandEntity>()

        @JvmStatic
        internal fun calculateId(command: String, version: Int): Int = command.hashCode().xor(version)

        private val StandardTransform: (CharSequence, Int, CharSequence) -> Pair<String, Int> =
            { name: CharSequence, version: Int, command: CharSequence ->
                when (name == "TLR" && command.length > 11 && command.subSequence(11, 12).toString() == "2") {
                    true -> "TLX" to version
                    else -> name.toString() to version
                }
            }

        /**
         * Exposes the default transform so it can be assigned back to transform or called from
         * inside a replacement.
         */
        @JvmStatic
        val standardTransform: (CharSequence, Int, CharSequence) -> Pair<String, Int>
            get() = StandardTransform
    }
}
