// Example caller of the pinpad library, in the place of the outside pinpad API that loads it: builds DeviceSerial
// and DeviceFuncoes, loads a table over serialized frames, then reads a card and its PIN, printing every callback
// and what the pinpad shows. Runs under Robolectric (see README.md); the card is the pinpad stand-in's settings.
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoClose;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetCard;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetPin;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoOpen;
import br.com.talrezo.ppcompandroid.DeviceFuncoes;
import br.com.talrezo.ppcompandroid.DeviceSerial;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.PPCompListener;
import br.com.talrezo.ppcompandroid.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinpadExample {
    private static final String TIMESTAMP = "2025010101";

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(PinpadExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final InterfaceUsuarioPinpad ui = new InterfaceUsuarioPinpad() {
        public void mensagemNotificacao(String mensagem) { System.out.println("[pinpad] " + mensagem); }
        public void notificacaoCapturaPin(int digitos) {
            System.out.println("[pinpad] PIN " + (digitos == -1 ? "started" : digitos == -2 ? "finished" : "*".repeat(digitos)));
        }
        public void menu(String titulo, String[] opcoes) {
            System.out.println("[pinpad] menu " + titulo + ": " + String.join(", ", opcoes) + " -> 1");
            PPCompListener.getInstance().informaOpcaoSelecionada(1);
        }
        public void leds(byte estado) { System.out.println("[pinpad] leds " + estado); }
    };

    @Test
    public void run() {
        setDefault("pax.icc.card", "true");
        setDefault("ppcomp.card.pan", "5200000000001005");
        setDefault("ppcomp.card.expiry", "301231");
        setDefault("ppcomp.card.name", "MARIA SILVA");
        setDefault("ppcomp.card.pin", "1234");
        setDefault("ppcomp.dukpt.16", "FFFF9876543210E00001:0123456789ABCDEFFEDCBA9876543210");
        PPCompDevice.init(RuntimeEnvironment.getApplication());

        // The table load, as serialized frames through DeviceSerial.
        DeviceSerial serial = new DeviceSerial(ui);
        for (String command : new String[] {"OPN000", "TLI012" + "01" + TIMESTAMP, "TLR010" + "A100000004", "TLE000", "CLO000"}) {
            exchange(serial, command);
        }

        // The card read with PIN, through DeviceFuncoes.
        DeviceFuncoes funcoes = new DeviceFuncoes();
        AtomicReference<Object> opened = new AtomicReference<>();
        funcoes.open(new EntradaComandoOpen(ui), opened::set);
        System.out.println("open: " + await(opened));
        AtomicReference<String> card = new AtomicReference<>();
        funcoes.getCard(new EntradaComandoGetCard(1, 99, 1500, new Date(), TIMESTAMP), (codigo, dados) -> card.set(codigo + " " + dados));
        System.out.println("getCard: " + await(card).trim());
        // The PAN field of the card data: its length (2 digits) at 233, then the PAN.
        String dados = card.get().substring(card.get().indexOf(' ') + 1);
        String pan = dados.length() > 235 ? dados.substring(235, 235 + Integer.parseInt(dados.substring(233, 235))) : "";
        AtomicReference<String> pin = new AtomicReference<>();
        funcoes.getPin(new EntradaComandoGetPin(16, pan, "SENHA"), (codigo, pinBlockKsn) -> pin.set(codigo + " " + pinBlockKsn));
        System.out.println("getPin: " + await(pin));
        AtomicReference<Object> closed = new AtomicReference<>();
        funcoes.close(new EntradaComandoClose(closed::set));
        System.out.println("close: " + await(closed));
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) System.setProperty(name, value);
    }

    private static <T> T await(AtomicReference<T> ref) {
        long end = System.currentTimeMillis() + 60000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return ref.get();
    }

    /** Sends one framed command and prints the pinpad's acknowledgement and answer frame, without its CRC. */
    private static void exchange(DeviceSerial serial, String command) {
        byte[] frame = Util.addProtocol(command.getBytes(StandardCharsets.ISO_8859_1));
        serial.enviaComando(frame, frame.length);
        StringBuilder got = new StringBuilder();
        byte[] buffer = new byte[1024];
        long end = System.currentTimeMillis() + 5000;
        while ((got.length() == 0 || got.charAt(0) == 0x06 && got.indexOf("\u0017") < 0) && System.currentTimeMillis() < end) {
            int n = serial.recebeResposta(buffer, 50);
            got.append(new String(buffer, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
        }
        int etb = got.indexOf("\u0017");
        String answer = (etb < 0 ? got.toString() : got.substring(0, etb)).replace("\u0006", "ACK ").replace("\u0015", "NAK").replace("\u0016", "");
        System.out.println("serial " + command + ": " + answer);
    }
}
