package br.com.talrezo.ppcompandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.definicoes.ModoCriptografia;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoCheckEvent;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoChipDirect;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoClose;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoEncryptBuffer;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoFinishChip;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetCard;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfo;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfoEx;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetPin;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGoOnChip;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoOpen;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoRemoveCard;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoTableLoad;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoEncryptBuffer;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoFinishChip;
import br.com.talrezo.ppcompandroid.task.TaskDirectCommand;
import br.com.talrezo.ppcompandroid.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DeviceFuncoesTest {

    private final List<String> shown = new ArrayList<>();
    private final List<Integer> pinDigits = new ArrayList<>();
    private final InterfaceUsuarioPinpad ui = new InterfaceUsuarioPinpad() {
        public void mensagemNotificacao(String mensagem) { shown.add(mensagem); }
        public void notificacaoCapturaPin(int digitos) { pinDigits.add(digitos); }
        public void menu(String titulo, String[] opcoes) { PPCompListener.getInstance().informaOpcaoSelecionada(2); }
        public void leds(byte estado) { }
    };

    @Before
    public void setUp() {
        System.setProperty("pax.icc.card", "true");
        System.setProperty("ppcomp.card.pan", "5200000000001005");
        System.setProperty("ppcomp.card.expiry", "301231");
        System.setProperty("ppcomp.card.pin", "1234");
        System.setProperty("ppcomp.card.emv", "9F2701809F36020001");
        System.setProperty("ppcomp.dukpt.16", "FFFF9876543210E00001:0123456789ABCDEFFEDCBA9876543210");
        PPCompDevice.init(RuntimeEnvironment.getApplication());
    }

    private static <T> T await(AtomicReference<T> ref) {
        idleUntil(() -> ref.get() != null);
        return ref.get();
    }

    private static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
    }

    @Test
    public void cardReadWithPinAfterTableLoadReachesTheCallbacks() {
        DeviceFuncoes funcoes = new DeviceFuncoes();
        AtomicReference<CodigosRetorno> opened = new AtomicReference<>();
        funcoes.open(new EntradaComandoOpen(ui), opened::set);
        assertEquals(CodigosRetorno.OK, await(opened));

        AtomicReference<String> info = new AtomicReference<>();
        funcoes.getInfo(new EntradaComandoGetInfo((codigo, informacoes) -> info.set(codigo + " " + informacoes)));
        assertEquals(101 + 2, await(info).length());

        AtomicReference<String> expired = new AtomicReference<>();
        EntradaComandoGetCard read = new EntradaComandoGetCard(1, 99, 1500, new Date(), "2024010101");
        funcoes.getCard(read, (codigo, dados) -> expired.set(codigo + dados));
        assertEquals("TABELAS_EXPIRADAS", await(expired));

        AtomicReference<CodigosRetorno> loaded = new AtomicReference<>();
        funcoes.tableLoad(new EntradaComandoTableLoad(1, "2024010101", Arrays.asList("A1", "A2")), loaded::set);
        assertEquals(CodigosRetorno.OK, await(loaded));

        AtomicReference<String> card = new AtomicReference<>();
        funcoes.getCard(read, (codigo, dados) -> card.set(codigo == CodigosRetorno.OK ? dados : codigo.name()));
        assertTrue(await(card), card.get().contains("165200000000001005"));
        assertTrue(shown.contains("INSIRA OU PASSE O CARTAO"));

        AtomicReference<String> pin = new AtomicReference<>();
        funcoes.getPin(new EntradaComandoGetPin(16, "5200000000001005", "SENHA"), (codigo, dados) -> pin.set(codigo + " " + dados));
        assertTrue(await(pin), pin.get().matches("OK [0-9A-F]{16}FFFF9876543210E00001"));
        assertEquals(Arrays.asList(-1, 1, 2, 3, 4, -2), pinDigits);

        AtomicReference<CodigosRetorno> closed = new AtomicReference<>();
        funcoes.close(new EntradaComandoClose(closed::set));
        assertEquals(CodigosRetorno.OK, await(closed));
        AtomicReference<CodigosRetorno> again = new AtomicReference<>();
        funcoes.close(new EntradaComandoClose(again::set));
        assertEquals(CodigosRetorno.PINPAD_NAO_ABERTO, await(again));
    }

    @Test
    public void chipCardCommandsReachTheirCallbacksAndAbortCancelsTheRunningOne() {
        DeviceFuncoes funcoes = new DeviceFuncoes();
        AtomicReference<CodigosRetorno> opened = new AtomicReference<>();
        funcoes.open(new EntradaComandoOpen(ui), opened::set);
        assertEquals(CodigosRetorno.OK, await(opened));

        AtomicReference<String> event = new AtomicReference<>();
        funcoes.checkEvent(new EntradaComandoCheckEvent(false, false, true, false), (codigo, evento) -> event.set(codigo + " " + evento));
        assertEquals("OK 02", await(event));

        byte[] tags = "9F27".getBytes(StandardCharsets.ISO_8859_1);
        AtomicReference<String> chip = new AtomicReference<>();
        funcoes.goOnChip(new EntradaComandoGoOnChip(1500, 16, false, tags, "SENHA", 0), (codigo, resultado) -> chip.set(codigo + " " + resultado));
        assertTrue(await(chip), chip.get().matches("OK 200001[0-9A-F]{16}FFFF9876543210E00001" + "004" + "9F270180" + "000"));

        AtomicReference<String> apdu = new AtomicReference<>();
        funcoes.chipDirect(new EntradaComandoChipDirect(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}), (codigo, resposta) -> apdu.set(codigo + " " + resposta));
        assertTrue(await(apdu), apdu.get().matches("OK 010[0-9A-F]{16}9000"));

        AtomicReference<SaidaComandoFinishChip> finished = new AtomicReference<>();
        EntradaComandoFinishChip approved = new EntradaComandoFinishChip(
                EntradaComandoFinishChip.ResultadoComunicacaoAdquirente.TRANSACAO_APROVADA, "00", null, tags);
        funcoes.finishChip(approved, finished::set);
        assertEquals(CodigosRetorno.OK, await(finished).obtemResultadoOperacao());
        assertTrue(finished.get().obtemTransacaoAprovada());
        assertArrayEquals(new byte[] {(byte) 0x9F, 0x27, 0x01, (byte) 0x80}, finished.get().obtemDadosEMV());

        AtomicReference<CodigosRetorno> removed = new AtomicReference<>();
        funcoes.removeCard(new EntradaComandoRemoveCard("RETIRE O CARTAO"), removed::set);
        idleUntil(() -> shown.contains("RETIRE O CARTAO"));
        funcoes.abort();
        assertEquals(CodigosRetorno.OPERACAO_CANCELADA, await(removed));

        AtomicReference<CodigosRetorno> closed = new AtomicReference<>();
        funcoes.close(new EntradaComandoClose(closed::set));
        assertEquals(CodigosRetorno.OK, await(closed));
        AtomicReference<SaidaComandoFinishChip> notOpen = new AtomicReference<>();
        funcoes.finishChip(approved, notOpen::set);
        assertEquals(CodigosRetorno.PINPAD_NAO_ABERTO, await(notOpen).obtemResultadoOperacao());
    }

    @Test
    public void acquirerInfoAndDukptEncryptionAnswerOrFailWithTheMatchingCode() throws Exception {
        DeviceFuncoes funcoes = new DeviceFuncoes();
        AtomicReference<CodigosRetorno> opened = new AtomicReference<>();
        funcoes.open(new EntradaComandoOpen(ui), opened::set);
        assertEquals(CodigosRetorno.OK, await(opened));
        AtomicReference<CodigosRetorno> loaded = new AtomicReference<>();
        funcoes.tableLoad(new EntradaComandoTableLoad(2, "2024020202", Arrays.asList("B1")), loaded::set);
        assertEquals(CodigosRetorno.OK, await(loaded));

        AtomicReference<String> info = new AtomicReference<>();
        funcoes.getInfoEx(new EntradaComandoGetInfoEx(2), (codigo, informacoes) -> info.set(codigo + " " + informacoes));
        assertTrue(await(info), info.get().matches("OK REDE 02 +1\\.00 +2024020202"));
        AtomicReference<CodigosRetorno> unknown = new AtomicReference<>();
        funcoes.getInfoEx(new EntradaComandoGetInfoEx(3), (codigo, informacoes) -> unknown.set(codigo));
        assertEquals(CodigosRetorno.PARAMETRO_INVALIDO, await(unknown));

        // DAT3 has the pinpad use the key's request data variant (byte 5 of each half turned over).
        AtomicReference<SaidaComandoEncryptBuffer> encrypted = new AtomicReference<>();
        byte[] block = "0123456789ABCDEF".getBytes(StandardCharsets.ISO_8859_1);
        funcoes.encryptBuffer(new EntradaComandoEncryptBuffer(ModoCriptografia.DUKPT_3DES, 16, null, block, false,
                EntradaComandoEncryptBuffer.VarianteDUKPT.VARIANTE_DAT3), encrypted::set);
        assertEquals(CodigosRetorno.OK, await(encrypted).obtemResultadoOperacao());
        assertEquals("FFFF9876543210E00001", new String(encrypted.get().obtemKSN(), StandardCharsets.ISO_8859_1));
        byte[] key = Util.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210" + "0123456789ABCDEF");
        key[5] ^= (byte) 0xFF;
        key[13] ^= (byte) 0xFF;
        key[21] ^= (byte) 0xFF;
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        assertEquals(Util.byte2HexStr(tdes.doFinal(Util.hexStringToByteArray("0123456789ABCDEF"))),
                new String(encrypted.get().obtemDadosCriptografados(), StandardCharsets.ISO_8859_1));

        AtomicReference<SaidaComandoEncryptBuffer> refused = new AtomicReference<>();
        funcoes.encryptBuffer(new EntradaComandoEncryptBuffer(ModoCriptografia.DUKPT_3DES, 16, null, block, false,
                EntradaComandoEncryptBuffer.VarianteDUKPT.VARIANTE_DAT2), refused::set);
        assertEquals(CodigosRetorno.PARAMETRO_INVALIDO, await(refused).obtemResultadoOperacao());

        AtomicReference<CodigosRetorno> closed = new AtomicReference<>();
        funcoes.close(new EntradaComandoClose(closed::set));
        assertEquals(CodigosRetorno.OK, await(closed));
    }

    @Test
    public void serializedCommandsAreAcknowledgedThenAnsweredThroughRecebeResposta() {
        DeviceSerial serial = new DeviceSerial(ui);
        assertEquals("\u0006\u0016OPN000000\u0017", exchange(serial, "OPN000"));
        assertEquals("\u0006\u0016CLO000000\u0017", exchange(serial, "CLO000"));
        byte[] damaged = Util.addProtocol("CLO000".getBytes(StandardCharsets.ISO_8859_1));
        damaged[damaged.length - 1]++;
        serial.enviaComando(damaged, damaged.length);
        byte[] nak = new byte[8];
        assertEquals(1, serial.recebeResposta(nak, 200));
        assertEquals(0x15, nak[0]);
    }

    /** Sends one framed command and reads the ACK and the answer frame, without its CRC. */
    private static String exchange(DeviceSerial serial, String command) {
        byte[] frame = Util.addProtocol(command.getBytes(StandardCharsets.ISO_8859_1));
        serial.enviaComando(frame, frame.length);
        StringBuilder got = new StringBuilder();
        byte[] buffer = new byte[512];
        long end = System.currentTimeMillis() + 5000;
        while (got.indexOf("\u0017") < 0 && System.currentTimeMillis() < end) {
            int n = serial.recebeResposta(buffer, 50);
            got.append(new String(buffer, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1));
        }
        return got.substring(0, got.indexOf("\u0017") + 1);
    }

    @Test
    public void aDirectCommandRequestedWhileTheWorkerRunsThePreviousOneIsRun() {
        List<String> answers = new CopyOnWriteArrayList<>();
        AtomicReference<TaskDirectCommand> task = new AtomicReference<>();
        task.set(new TaskDirectCommand((value, result, codigo) -> {
            answers.add(new String(value, 1, 3, StandardCharsets.ISO_8859_1));
            if (answers.size() == 1) task.get().setNewCommand();
        }));
        new Thread(task.get()).start();
        PPCompDevice.getPPCompAndroid().PP_CheckSerialization(Util.addProtocol("CLO000".getBytes(StandardCharsets.ISO_8859_1)));
        task.get().setNewCommand();
        idleUntil(() -> answers.size() == 2);
        assertEquals(Arrays.asList("CLO", "CLO"), answers);
    }
}
