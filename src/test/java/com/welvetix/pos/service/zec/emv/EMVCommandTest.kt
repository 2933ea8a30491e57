/*
 * Exercises the EMV command layer. The lookup table turns a text frame into a command object, and
 * commands encode and parse fixed, length-prefixed, bounded and binary fields. Other tests cover
 * how the channel behaves on a closed or closing websocket, the multi-seller table index wrap, and
 * group-action unbinding. WebsocketClient is faked by hand-written objects. Database, Statement
 * and the channel's other collaborators are faked by a JDK dynamic proxy that answers each call
 * from the method name alone.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.datastore.Statement
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.websocket.WebsocketClient
import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.utils.stream.PlatformByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

class EMVCommandTest {

    /**
     * Fills an existing command from the text's bytes through copyFrom and returns that same
     * instance, so callers cast it back to its concrete type.
     */
    private fun parse(command: EMVCommand, text: String) =
        command.apply { copyFrom(PlatformByteArrayInputStream(text.encodeToByteArray())) }

    @Test
    fun lookupResolvesSharedCommandsByNameAndRejectsUnknownOnes() {
        val table = EMVCommandLookUpTable()

        // Lookup goes by the leading name: "GTS00201" gives GTS and "CPF000003abc" gives CPF. An
        // unknown name and an empty frame give null instead of throwing.
        assertTrue(table.lookup("GTS00201") is EMVCommands.Shared.GTS)
        assertTrue(table.lookup("CPF000003abc") is EMVCommands.Shared.CPF)
        assertNull(table.lookup("XYZ000"))
        assertNull(table.lookup(""))
    }

    @Test
    fun lookupTurnsATableRecordOfType2IntoTLX() {
        val table = EMVCommandLookUpTable()

        // Both frames start with TLR and differ in one digit. With 2 the lookup returns TLX, and
        // with 1 it returns TLR.
        assertTrue(table.lookup("TLR00000000200") is EMVCommands.Shared.TLX)
        assertTrue(table.lookup("TLR00000000100") is EMVCommands.Shared.TLR)
    }

    @Test
    fun parsesFieldsAfterTheHeadersAndWritesTheSameFrameBack() {
        // The three digits after the name are skipped, and the remaining "01" reads as locale 1.
        // toString rebuilds the identical frame, so for this input parsing and encoding undo each
        // other.
        val gts = parse(EMVCommands.Shared.GTS(), "GTS00201") as EMVCommands.Shared.GTS
        assertEquals(1L, gts.locale())
        assertEquals("GTS00201", gts.toString())

        val cpf = parse(EMVCommands.Shared.CPF(), "CPF000003abc") as EMVCommands.Shared.CPF
        // In "000003abc", the "003" is the length prefix, so exactly "abc" becomes the message.
        assertEquals("abc", cpf.message())
    }

    @Test
    fun encodesDynamicFieldsWithTheirLengthPrefix() {
        val cpf = EMVCommands.Shared.CPF().apply { message("Falha") }
        // "Falha" has 5 characters, so "005" is written between the "000" after the name and the
        // text.
        assertEquals("CPF000005Falha", cpf.toString())

        val rmc = EMVCommands.Shared.END().toRMC()
        // An RMC made from END has an empty text field and encodes as just "RMC000".
        assertEquals("RMC000", rmc.toString())
        assertEquals("", rmc.texto())
    }

    @Test(expected = ZoopException::class)
    fun numberOutsideItsBoundsIsRejectedOnEncoding() {
        EMVCommands.Shared.DWK().apply {
            // The test expects encryptionMode 5 to be out of bounds. toString runs the encoding
            // step so the bounds check can fire.
            encryptionMode(5)
            publicKey("k")
            publicKeyExponent("e")
        }.toString()
    }

    @Test(expected = ZoopException::class)
    fun dynamicLengthBeyondTheAvailableBytesIsRejectedOnParsing() {
        // The prefix claims 10 characters but only 3 follow, so parsing must throw rather than
        // read past the end or return a short field.
        parse(EMVCommands.Shared.CPF(), "CPF000010abc")
    }

    @Test
    fun aFailedSendLetsTheNextAskFailInsteadOfWaiting() {
        val channel = closedChannel()

        // Asking twice checks that the first failure does not leave the second ask waiting. The
        // 5000 ms withTimeout turns such a wait into a timeout exception, which assertThrows would
        // reject as the wrong type.
        repeat(2) {
            assertThrows(ZoopClosedConnectionException::class.java) {
                runBlocking { withTimeout(5000) { channel.ask(EMVCommands.Shared.CLO()) } }
            }
        }
    }

    @Test
    fun anAskThatOverlapsCloseEndsAsAClosedConnection() {
        // The fields are lateinit because the socket's removeListener must reach the channel built
        // after it, and must store the ask it starts.
        lateinit var channel: InternalEMVChannel
        lateinit var overlapping: Deferred<EMVCommand>
        val socket = object : WebsocketClient {
            // isOpen is a var so the test can flip it, and close() sets it back to false.
            override var isOpen = false
            override val isHealthy = true
            override suspend fun open(request: HttpRequest) = Unit
            override fun close() { isOpen = false }
            override fun disconnect() = Unit
            override fun send(text: String) = Unit
            override fun send(data: ByteArray) = Unit
            override fun addListener(listener: WebsocketClient.Listener) = Unit
            // Runs within close(): the next ask goes as far as it can before close() closes the socket.
            override fun removeListener(listener: WebsocketClient.Listener) {
                // UNDISPATCHED runs the ask on the current thread up to its first suspension, so
                // the ask is already under way when removeListener returns and close() goes on.
                overlapping = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) {
                    channel.ask(EMVCommands.Shared.CLO())
                }
            }
        }
        // Each proxy fake answers every method with a fixed value, 2000L or null, whatever the
        // arguments.
        channel = InternalEMVChannel(socket, fake { 2000L }, fake { null }, HttpRequest("", "", emptyMap(), emptyMap(), 0, HttpMethod.GET, ""))
        // An ask made before the socket opens fails at once, and leaves the channel past its opening.
        assertThrows(ZoopClosedConnectionException::class.java) { runBlocking { channel.ask(EMVCommands.Shared.CLO()) } }
        // Setting isOpen only after the failed ask means close() starts on a socket that reports
        // open.
        socket.isOpen = true

        channel.close()

        // The ask started inside close() must end with the closed-connection exception, not hang
        // or return a reply.
        assertThrows(ZoopClosedConnectionException::class.java) { runBlocking { overlapping.await() } }
    }

    @Test
    fun lookupResolvesAShortTableRecordAndVersionedCommands() {
        val table = EMVCommandLookUpTable()

        // A bare "TLR000", shorter than the frames above, still maps to TLR, not to null or TLX.
        assertTrue(table.lookup("TLR000") is EMVCommands.Shared.TLR)
        val chr20 = EMVCommands.V20.CHR().apply { amount(100); serialNumber("S"); timestamp("T") }
        // The lookup has to tell the V20 and V22 CHR frames apart from the encoded text alone and
        // return each one's own class.
        assertTrue(table.lookup(chr20.toString()) is EMVCommands.V20.CHR)
        val chr22 = EMVCommands.V22.CHR().apply { amount(100); serialNumber("S"); timestamp("T") }
        assertTrue(table.lookup(chr22.toString()) is EMVCommands.V22.CHR)
    }

    @Test
    fun fieldsWithAccentsOrSharedNamesAreWrittenAndReadBack() {
        val cpf = EMVCommands.Shared.CPF().apply { message("Não") }
        // The non-ASCII "ã" must come back unchanged after encoding and parsing.
        assertEquals("Não", (parse(EMVCommands.Shared.CPF(), cpf.toString()) as EMVCommands.Shared.CPF).message())

        val vix = EMVCommands.Shared.VIX().apply { terminalSerialNumber("S1"); document("D2"); end2EndId("E3") }
        // "D2" comes back left-padded with zeros to 20 characters. This fixed field pads on
        // encoding, and parsing keeps the padding.
        assertEquals("D2".padStart(20, '0'), (parse(EMVCommands.Shared.VIX(), vix.toString()) as EMVCommands.Shared.VIX).document())

        val chr = EMVCommands.V22.CHR().apply { amount(1); serialNumber("S"); timestamp("T"); marketplace("M"); seller("V") }
        // Seller "V" comes back as 31 zeros followed by "V", which fills its 32-character field.
        assertEquals("V".padStart(32, '0'), (parse(EMVCommands.V22.CHR(), chr.toString()) as EMVCommands.V22.CHR).seller())
    }

    @Test(expected = ZoopEMVException::class)
    fun binaryFieldCutShortIsRejectedOnParsing() {
        // A 2-byte binary attribute given a single byte must throw ZoopEMVException instead of
        // returning a partial value.
        CommandBinaryAttribute("version", 2).copyFrom(PlatformByteArrayInputStream(byteArrayOf(1)))
    }

    @Test
    fun aDerivedTableIndexPast99WrapsTo1() {
        // Every Database call returns a Statement proxy. That statement returns 99 for a method
        // named lastTableIndexSaved and null for any other method.
        val database = fake<Database> { fake<Statement> { name -> if (name == "lastTableIndexSaved") 99 else null } }
        val gateway = InternalEMVTerminalGateway(closedChannel(), object : Terminal() {
            override val type get() = TODO()
            override fun isConnected() = TODO()
            override fun isOpen() = TODO()
            override suspend fun closeConnection() = TODO()
            override suspend fun execute(command: PinPadCommand) = TODO()
        }, database)

        // With 99 as the last saved index, the next index would be 100. The test expects it to
        // wrap to 1, read back through locale().
        val gts = MultiSellerAssistant(database, gateway).run(EMVCommands.Shared.GTS()) as EMVCommands.Shared.GTS
        assertEquals(1L, gts.locale())
    }

    @Test
    fun aGroupActionIsUnboundByItsAction() {
        val action: suspend (Any?) -> EMVCommand = { EMVCommands.Shared.CLO() }

        // The pair holds the very lambda passed as the second argument, so the match succeeds by
        // the action alone.
        assertTrue(unbindGroupMatch(EMVCommands.Shared.GTS::class to action, action))
    }

    /**
     * Proxy.newProxyInstance works only for interfaces, so T must be one. Each method returns
     * answer(method name), and its arguments are ignored.
     */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    /**
     * This socket is never open, reports unhealthy, and throws ZoopClosedConnectionException on
     * every send.
     */
    private fun closedChannel() = InternalEMVChannel(object : WebsocketClient {
        override val isOpen = false
        override val isHealthy = false
        override suspend fun open(request: HttpRequest) = Unit
        override fun close() = Unit
        override fun disconnect() = Unit
        override fun send(text: String) = throw ZoopClosedConnectionException()
        override fun send(data: ByteArray) = throw ZoopClosedConnectionException()
        override fun addListener(listener: WebsocketClient.Listener) = Unit
        override fun removeListener(listener: WebsocketClient.Listener) = Unit
    }, fake { 2000L }, fake { null }, HttpRequest("", "", emptyMap(), emptyMap(), 0, HttpMethod.GET, ""))
}
