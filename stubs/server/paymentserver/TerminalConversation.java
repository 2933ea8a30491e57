// Stand-in for the payment server (part of it): one websocket conversation in which the server drives a terminal with EMV commands.
package paymentserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The terminal opens the conversation with one command (CHR: table load, SCR: card payment, PIX, VOL: void) and
 * then answers each command the server sends with a status frame (status byte + pinpad output). The server ends
 * each conversation with END.
 */
final class TerminalConversation extends WebSocketListener {
    private static final long ANSWER_TIMEOUT_MS = 90_000;
    private static final byte[] CLOSED = new byte[0];

    private final Ledger ledger;
    private final Tables tables;
    private final String path;
    private final long pixSettleMs;
    private final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
    private WebSocket socket;

    TerminalConversation(Ledger ledger, Tables tables, String path, long pixSettleMs) {
        this.ledger = ledger;
        this.tables = tables;
        this.path = path;
        this.pixSettleMs = pixSettleMs;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        Thread thread = new Thread(this::converse, "terminal " + path);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        inbox.add(bytes.toByteArray());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        inbox.add(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        inbox.add(CLOSED);
        webSocket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        inbox.add(CLOSED);
    }

    private static final class Closed extends RuntimeException {}

    private byte[] receive(long timeoutMs) throws InterruptedException {
        byte[] frame = inbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (frame == null || frame == CLOSED) throw new Closed();
        return frame;
    }

    /** Sends a command and waits for the terminal's status frame. */
    private Wire.Status ask(String command) throws InterruptedException {
        log("-> " + command);
        socket.send(command);
        Wire.Status status = Wire.Status.of(receive(ANSWER_TIMEOUT_MS));
        log("<- status " + status.code() + " " + status.data());
        return status;
    }

    private void end() throws InterruptedException {
        log("-> END");
        socket.send("END");
        // Anything the terminal still sends after END gets no answer; the conversation is over.
        try {
            while (true) log("<- after END: " + new String(receive(3000), StandardCharsets.ISO_8859_1));
        } catch (Closed ignored) {
            socket.close(1000, "END");
        }
    }

    private void converse() {
        try {
            byte[] first = receive(ANSWER_TIMEOUT_MS);
            Wire.Reader in = new Wire.Reader(first);
            String name = in.take(3);
            log("<- " + name + " (" + first.length + " bytes)");
            switch (name) {
                case "CHR" -> tableLoad(in);
                case "SCR" -> charge(in);
                case "PIX" -> pix(in);
                case "VOL" -> voidPayment();
                default -> {
                    ask("CPF" + Wire.dyn("Comando desconhecido " + name, 6));
                    end();
                }
            }
        } catch (Closed closed) {
            log("terminal closed the connection");
        } catch (Exception e) {
            log("conversation failed: " + e);
            socket.close(1011, e.getClass().getSimpleName());
        }
    }

    /** The serial the terminal reports, else the one in the websocket path (/pos/<serial>). */
    private Ledger.Account account(String serial) {
        String s = serial.trim();
        if (s.isEmpty() && path.startsWith("/pos/")) s = path.substring(5);
        return ledger.account(s);
    }

    // CHR: open, a message for the display, timestamp, working key, the tables unless the terminal already has this
    // version, products, END.
    private void tableLoad(Wire.Reader in) throws InterruptedException {
        in.number(3);
        in.version();
        in.number(1);
        in.number(2);
        in.number(12);
        Ledger.Account account = account(in.take(20));
        ask("OPN00200");
        ask("DSP" + Wire.dyn("CARREGANDO TABELAS", 3));
        Wire.Status timestamp = ask("GTS002" + Wire.num(Tables.ACQUIRER, 2));
        ask(tables.dwk());
        if (!timestamp.data().trim().equals(tables.version)) {
            ask(tables.tli());
            for (String record : tables.aidRecords(account)) ask(record);
            for (String record : tables.caKeyRecords()) ask(record);
            ask(tables.tle());
        }
        ask(tables.lop());
        end();
    }

    // SCR: the terminal has read the card itself; the server authorizes (FPS) or refuses (FPF), then the terminal
    // reports whether the chip accepted the answer: accepted confirms the payment, refused reverses it.
    private void charge(Wire.Reader in) throws InterruptedException {
        in.number(6);
        int version = in.version();
        int paymentType = (int) in.number(1);
        int installments = (int) in.number(2);
        long amount = in.number(12);
        Ledger.Account account = account(in.take(20));
        in.take(15);
        in.take(1);
        String uniqueIdentifier = in.take(30);
        in.take(256);
        int gcrLength = (int) in.number(6), gocLength = (int) in.number(6);
        in.take(9);
        if (version >= 23) in.take(20);
        String reference = version >= 24 ? in.take(50).trim() : "";
        if (version >= 24) {
            in.take(1);
            in.dyn(5);
        }
        String gcr = in.take(gcrLength), goc = in.take(gocLength);
        Card card = Card.of(gcr);

        String refusal = amount < 1 ? "Valor inválido"
                : paymentType == Ledger.CREDIT_WITH_INSTALLMENTS && (installments < 2 || installments > PaymentServer.MAX_INSTALLMENTS) ? "Parcelamento inválido"
                : paymentType != Ledger.CREDIT_WITH_INSTALLMENTS && installments != 1 ? "Parcelamento inválido"
                : paymentType != Ledger.CREDIT && paymentType != Ledger.DEBIT && paymentType != Ledger.CREDIT_WITH_INSTALLMENTS ? "Tipo de pagamento inválido"
                : card.pan == null ? "Cartão inválido" : null;
        // A card read from its magnetic stripe (card type 00) brings no chip cryptogram: the cardholder's CVV is asked
        // (ECC, its code field names what is asked) and the payment is refused without one of 3 or 4 digits.
        if (refusal == null && gcr.startsWith("00")) {
            Wire.Status cvv = ask("ECC" + Wire.num(5, 3) + Wire.textRight("CVV", 5));
            refusal = !cvv.ok() || cvv.data().isEmpty() ? "CVV não informado" : !cvv.data().matches("\\d{3,4}") ? "CVV inválido" : null;
        }
        if (refusal != null) {
            ask("FPF0" + Wire.dyn("", 3) + Wire.dyn(refusal, 6));
            end();
            return;
        }
        Matcher arqc = Pattern.compile("9F2608([0-9A-Fa-f]{16})").matcher(goc);
        Ledger.Payment payment = ledger.take(account, amount, paymentType, installments, card.brand(), card.masked(),
                card.key(), card.aid(), arqc.find() ? arqc.group(1).toUpperCase() : null, uniqueIdentifier, reference);
        // FNC input for the chip: host status 0 (approved), issuer type 0, response code 00, no issuer data or tags.
        String fncBody = "0" + "0" + "00" + "000" + "000" + "000";
        String fps = "1" + Wire.dyn(Wire.num(fncBody.length(), 3) + fncBody, 3) + Wire.dyn(payment.vendorReceipt, 4)
                + Wire.dyn(payment.customerReceipt, 4) + Wire.dyn(payment.id, 3);
        Wire.Status finish = ask("FPS" + Wire.num(fps.length(), 6) + fps);
        if (finish.ok()) {
            ledger.settle(payment, Ledger.State.APPROVED);
        } else {
            ledger.settle(payment, Ledger.State.REVERTED);
            ask("CPF" + Wire.dyn("Transação negada pelo cartão", 6));
        }
        end();
    }

    // PIX: a QR code for the charge, keep-alive QR codes while it is unpaid, receipts once the payer has paid.
    private void pix(Wire.Reader in) throws InterruptedException {
        in.number(3);
        int version = in.version();
        long amount = in.number(12);
        Ledger.Account account = account(in.take(20));
        in.take(15);
        if (version >= 4) in.take(9);
        String reference = version >= 6 ? in.take(50).trim() : "";
        if (amount < 1) {
            ask("CPF" + Wire.dyn("Valor inválido", 6));
            end();
            return;
        }
        Ledger.Payment payment = ledger.take(account, amount, Ledger.PIX, 1, "PIX", "", "", "", "", "pix" + System.nanoTime(), reference);
        long paidAt = System.currentTimeMillis() + pixSettleMs;
        Wire.Status status = ask("QRC" + Wire.dyn(brCode(account, payment) + "@IDTRX:" + payment.id, 3));
        while (status.code() != 0x0D && System.currentTimeMillis() < paidAt) {
            Thread.sleep(Math.min(1000, Math.max(0, paidAt - System.currentTimeMillis())));
            if (System.currentTimeMillis() < paidAt) status = ask("QRC000");
        }
        if (status.code() == 0x0D) {
            ledger.settle(payment, Ledger.State.REVERTED);
            ask("CPF" + Wire.dyn("Operação cancelada", 6));
        } else {
            ledger.settle(payment, Ledger.State.APPROVED);
            ask("CPS" + Wire.dyn("1", 3) + Wire.dyn(payment.vendorReceipt, 4) + Wire.dyn(payment.customerReceipt, 4));
        }
        end();
    }

    // VOL: read the card, list this card's approved payments, void the one the operator picks.
    private void voidPayment() throws InterruptedException {
        Ledger.Account account = account("");
        ask("OPN00200");
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"));
        String gcr = Wire.num(Tables.ACQUIRER, 2) + "00" + Wire.num(0, 12) + now + tables.version
                + Wire.segment(tables.products(), 2, 4) + "1";
        Wire.Status read = ask("GCR" + Wire.num(gcr.length(), 3) + gcr);
        Card card = read.ok() ? Card.of(read.data()) : new Card(null, 0, 0);
        List<Ledger.Payment> candidates = card.pan == null ? List.of() : ledger.voidable(account, card.key());
        if (card.pan == null) {
            ask("VTF" + Wire.dyn("Falha na leitura do cartão", 6));
        } else if (candidates.isEmpty()) {
            ask("VTF" + Wire.dyn("Nenhuma transação aprovada para este cartão", 6));
        } else {
            StringBuilder list = new StringBuilder();
            for (Ledger.Payment p : candidates) {
                if (list.length() > 0) list.append('|');
                list.append(String.join("|", p.id, String.format("%d,%02d", p.amount / 100, p.amount % 100),
                        p.paymentType == Ledger.DEBIT ? "DEBIT" : p.paymentType == Ledger.CREDIT ? "CREDIT" : "CREDIT_WITH_INSTALLMENTS",
                        p.brand, p.date, p.hour));
            }
            Wire.Status chosen = ask("VTL" + Wire.dyn(list.toString(), 6));
            Ledger.Payment payment = chosen.ok() ? ledger.byId(chosen.data()).filter(candidates::contains).orElse(null) : null;
            if (payment == null) {
                ask("VTF" + Wire.dyn(chosen.code() == 0x0D ? "Operação cancelada" : "Transação não encontrada", 6));
            } else {
                String[] receipts = ledger.voidPayment(payment);
                ask("VTS" + Wire.dyn(receipts[0], 4) + Wire.dyn(receipts[1], 4));
            }
        }
        end();
    }

    /** A static pix code (EMV merchant-presented layout) for the charge's amount and id, with its CRC16. */
    private static String brCode(Ledger.Account account, Ledger.Payment payment) {
        String key = account.cnpj();
        String merchantAccount = tlv("00", "br.gov.bcb.pix") + tlv("01", key);
        String payload = tlv("00", "01") + tlv("26", merchantAccount) + tlv("52", "0000") + tlv("53", "986")
                + tlv("54", String.format("%d.%02d", payment.amount / 100, payment.amount % 100)) + tlv("58", "BR")
                + tlv("59", account.ownerName().length() > 25 ? account.ownerName().substring(0, 25) : account.ownerName())
                + tlv("60", "SAO PAULO") + tlv("62", tlv("05", payment.id.substring(0, 25))) + "6304";
        int crc = 0xFFFF;
        for (byte b : payload.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return payload + String.format("%04X", crc & 0xFFFF);
    }

    private static String tlv(String id, String value) {
        return id + Wire.num(value.length(), 2) + value;
    }

    /** What the server reads from the terminal's card read (GCR output): PAN, application type and record. */
    record Card(String pan, int applicationType, int registryId) {
        static Card of(String gcr) {
            String pan = null;
            if (gcr.length() > 89) {
                int length = parse(gcr, 87, 89);
                String track2 = gcr.substring(89, Math.min(gcr.length(), 89 + length));
                pan = track2.split("[=D]")[0];
            }
            if (pan == null || !pan.matches("\\d{12,19}")) {
                Matcher m = Pattern.compile("[1-9]\\d{11,18}").matcher(gcr.length() > 9 ? gcr.substring(9) : "");
                pan = m.find() ? m.group() : null;
            }
            return new Card(pan, parse(gcr, 3, 5), parse(gcr, 7, 9));
        }

        private static int parse(String s, int from, int to) {
            try {
                return Integer.parseInt(s.substring(from, to));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        /** The card's identity in the ledger: a digest of its full PAN, which is never stored. */
        String key() {
            return Ledger.hash("pan|" + pan);
        }

        String masked() {
            return "*".repeat(12) + pan.substring(pan.length() - 4);
        }

        String brand() {
            int two = Integer.parseInt(pan.substring(0, 2)), four = Integer.parseInt(pan.substring(0, 4));
            if (pan.startsWith("4")) return "VISA";
            if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "MASTERCARD";
            if (two == 34 || two == 37) return "AMERICAN EXPRESS";
            String[] app = Tables.application(registryId);
            return app != null ? app[3] : "CARTAO";
        }

        String aid() {
            String[] app = Tables.application(registryId);
            return app != null ? app[1] : (applicationType == 2 ? "A0000000032010" : "A0000000031010");
        }
    }

    private void log(String line) {
        System.out.println("[" + path + "] " + line);
    }
}
