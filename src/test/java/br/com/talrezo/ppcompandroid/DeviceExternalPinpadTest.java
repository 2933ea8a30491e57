/*
 * Checks DeviceExternalPinpad against a loopback socket that the COM19 property routes its UART
 * to. withPeer opens the server, builds the pinpad and hands the accepted peer to each test. The
 * peer writes framed bytes, and receive reads them through recebeResposta on a worker thread while
 * Robolectric's main-looper clock is advanced. The tests expect notification, menu and PIN frames
 * to reach the ui stub, which records them in seen, and only the ACK byte and answer frames to
 * reach the caller's buffer.
 */
package br.com.talrezo.ppcompandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.ppcompandroid.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceExternalPinpadTest {

    /**
     * Callback log in arrival order, compared whole by the tests; JUnit builds a new instance per
     * test method, so it starts empty each time.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Prefixes each entry with its kind, so one list shows the order across messages, menus and
     * PIN notices.
     */
    private final InterfaceUsuarioPinpad ui = new InterfaceUsuarioPinpad() {
        public void mensagemNotificacao(String mensagem) { seen.add("message " + mensagem); }
        public void notificacaoCapturaPin(int digitos) { seen.add("pin " + digitos); }
        public void menu(String titulo, String[] opcoes) {
            // Joining with a bar keeps each option's trailing padding visible in the assertion.
            seen.add("menu " + String.join("|", opcoes));
            // Answers from inside the callback, before menu returns; the pinpad then sends its
            // choice to the peer, which the first test reads as the pMN00001 frame.
            PPCompListener.getInstance().informaOpcaoSelecionada(2);
        }
        public void leds(byte estado) { seen.add("leds " + estado); }
    };

    private static byte[] frame(String body) {
        return Util.addProtocol(body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private interface PeerTest {
        void run(DeviceExternalPinpad pinpad, Socket peer) throws Exception;
    }

    /** Runs the test with a pinpad whose UART (COM19) is a socket, and the peer at that socket's other end. */
    private void withPeer(PeerTest test) throws Exception {
        // Port 0 takes any free port; backlog 1 queues the pinpad's connection until accept below.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Set before init and the constructor, so both see the socket address.
            System.setProperty("pax.uart.COM19", "127.0.0.1:" + server.getLocalPort());
            PPCompDevice.init(RuntimeEnvironment.getApplication());
            DeviceExternalPinpad pinpad = new DeviceExternalPinpad(ui);
            // accept blocks on this thread, so the connection must already have been opened by
            // init or the constructor; otherwise the test hangs here.
            try (Socket peer = server.accept()) {
                test.run(pinpad, peer);
            }
        } finally {
            // Cleared even when the test fails, so the setting does not leak into later tests in
            // the same JVM.
            System.clearProperty("pax.uart.COM19");
        }
    }

    @Test
    public void uartFramesGoToTheListenerAndOnlyAnswersReachTheCaller() throws Exception {
        withPeer((pinpad, peer) -> {
            // Bounds each blocking read on the peer to 2 s, so a frame the pinpad never sends
            // fails with a timeout instead of hanging.
            peer.setSoTimeout(2000);
            InputStream in = peer.getInputStream();
            OutputStream out = peer.getOutputStream();

            byte[] command = frame("GIN00200");
            pinpad.enviaComando(command, command.length);
            // The command must reach the peer byte for byte as given to enviaComando.
            assertArrayEquals(command, readFully(in, command.length));

            byte[] answer = frame("GIN000004INFO");
            byte[] next = frame("CKE000002" + "02");
            // One write carries three UI frames, the ACK, the answer and a cut frame, so the
            // pinpad may get them all in a single read.
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            sent.write(frame("NTM000015INSIRA O CARTAO"));
            sent.write(frame("pMN00003002" + String.format("%-16s%-16s", "CREDITO", "DEBITO")));
            sent.write(frame("pGP00004"));
            sent.write(0x06);
            sent.write(answer);
            // Only the first 6 bytes of next go now, to check that a partial frame is held back
            // from the caller.
            sent.write(next, 0, 6);
            out.write(sent.toByteArray());
            out.flush();

            byte[] sp = new byte[512];
            int n = receive(pinpad, sp);
            // The NTM, pMN and pGP frames are taken out; the caller sees just the ACK and the
            // answer.
            assertArrayEquals(concat(new byte[] {0x06}, answer), Arrays.copyOf(sp, n));
            assertEquals(Arrays.asList("message INSIRA O CARTAO", "menu CREDITO         |DEBITO          ",
                    "pin 4"), seen);
            byte[] choice = frame("pMN00001");
            assertArrayEquals(choice, readFully(in, choice.length));

            // The second receive must return next whole, joining the rest with the 6 bytes held
            // since the first read.
            out.write(next, 6, next.length - 6);
            out.flush();
            n = receive(pinpad, sp);
            assertArrayEquals(next, Arrays.copyOf(sp, n));
        });
    }

    /**
     * recebeResposta polls for its whole timeout by the clock, which Robolectric holds still: it runs on its own
     * thread while the main looper's clock is moved past the timeout once the bytes have had time to arrive.
     */
    private static int receive(DeviceExternalPinpad pinpad, byte[] sp) throws Exception {
        FutureTask<Integer> read = new FutureTask<>(() -> pinpad.recebeResposta(sp, 300));
        new Thread(read).start();
        Thread.sleep(300);
        // 301 ms is one past the 300 ms timeout, so one step surely passes the poll's deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(301));
        // The 5 s cap turns a read that never ends into a TimeoutException that fails the test.
        return read.get(5, TimeUnit.SECONDS);
    }

    /**
     * Reads until length bytes have come or the stream ends; at the end it returns the shorter
     * array, so the assertion shows what did arrive.
     */
    private static byte[] readFully(InputStream in, int length) throws Exception {
        byte[] b = new byte[length];
        int n = 0;
        while (n < length) {
            int r = in.read(b, n, length - n);
            if (r < 0) break;
            n += r;
        }
        return Arrays.copyOf(b, n);
    }

    /**
     * Returns a followed by b in a new array, used to build the expected caller bytes from the ACK
     * and the answer.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void framesWithAccentedTextReachTheListenerAndTheCallerWhole() throws Exception {
        withPeer((pinpad, peer) -> {
            byte[] answer = frame("GIN000006CART\u00c3O");
            peer.getOutputStream().write(concat(frame("NTM000006CART\u00c3O"), answer));
            byte[] sp = new byte[512];
            int n = receive(pinpad, sp);
            assertArrayEquals(answer, Arrays.copyOf(sp, n));
            assertEquals(Arrays.asList("message CART\u00c3O"), seen);
        });
    }
}
