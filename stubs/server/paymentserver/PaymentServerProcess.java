// Stand-in for the payment server (test helper): starts PaymentServer as its own process for the tests that need it.
package paymentserver;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Call {@link #ensureStarted()} in a test's {@code @BeforeClass}: it starts the server once per test JVM, unless
 * something already listens on its port, and stops it when the JVM ends. Surefire already gives the test JVM the
 * hosts file and trust store (see pom.xml), so the SDK's URLs reach it unchanged.
 */
public final class PaymentServerProcess {
    private static Process process;

    private PaymentServerProcess() {}

    public static synchronized void ensureStarted() throws Exception {
        int port = Integer.getInteger("paymentserver.port", 443);
        if ((process != null && process.isAlive()) || listening(port)) return;
        File log = new File("target/standin/server.log");
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dpaymentserver.port=" + port,
                PaymentServer.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 200 && !listening(port); i++) {
            if (!started.isAlive()) throw new IllegalStateException("payment server stand-in ended, see " + log);
            Thread.sleep(100);
        }
        if (!listening(port)) throw new IllegalStateException("payment server stand-in not listening on " + port);
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
