// Stand-in for the payment server (part of it): accounts, activation tokens, payments and receipts, kept in memory.
package paymentserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** What the server knows: the account behind each terminal serial, activation tokens and every payment it took. */
final class Ledger {
    static final int CREDIT = 0, DEBIT = 1, CREDIT_WITH_INSTALLMENTS = 2, PIX = 4;

    enum State { PENDING, APPROVED, REVERTED, VOIDED }

    /** The seller a terminal belongs to; its ids are derived from the serial the terminal reports. */
    record Account(String serial, String marketplace, String seller, String publishableKey, String ownerName, String cnpj) {}

    record Token(String serial, String value, long createdAt) {}

    static final class Payment {
        String id, nsu, authorization, uniqueIdentifier, reference, brand, pan, card, aid, arqc, date, hour;
        Account account;
        long amount;
        int paymentType, installments;
        State state = State.PENDING;
        String vendorReceipt, customerReceipt;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<Payment> payments = new ArrayList<>();
    private final long confirmationDelayMs;
    private long nsu = Long.getLong("paymentserver.nsuStart", 1);
    private long authorization = Long.getLong("paymentserver.authorizationStart", 100001);
    private long tokenCount;

    Ledger(long confirmationDelayMs) {
        this.confirmationDelayMs = confirmationDelayMs;
    }

    synchronized Account account(String serial) {
        return accounts.computeIfAbsent(serial.trim(), s -> {
            String digits = hash("cnpj|" + s).replaceAll("[^0-9]", "") + "000000000000";
            return new Account(s, hash("marketplace|" + s).substring(0, 32), hash("seller|" + s).substring(0, 32),
                    "zpk_" + hash("key|" + s).substring(0, 29), "Loja " + s, cnpj(digits.substring(0, 8) + "0001"));
        });
    }

    synchronized Optional<Account> accountByKey(String key) {
        return accounts.values().stream().filter(a -> a.publishableKey().equals(key)).findFirst();
    }

    /** A new activation token for the serial, replacing any earlier one. */
    synchronized Token newToken(String serial) {
        account(serial);
        Token token = new Token(serial, hash("token|" + serial + "|" + (++tokenCount)).substring(0, 8).toUpperCase(),
                System.currentTimeMillis());
        tokens.put(serial, token);
        return token;
    }

    synchronized Optional<Token> token(String serial, String value) {
        return Optional.ofNullable(tokens.get(serial)).filter(t -> t.value().equals(value));
    }

    /** The dashboard confirms a token once the person has had confirmationDelayMs to type it in. */
    boolean confirmed(Token token) {
        return System.currentTimeMillis() - token.createdAt() >= confirmationDelayMs;
    }

    /** Records a payment taken by the terminal, with the next NSU and authorization code and its receipts. */
    synchronized Payment take(Account account, long amount, int paymentType, int installments, String brand, String pan,
                              String card, String aid, String arqc, String uniqueIdentifier, String reference) {
        Payment p = new Payment();
        LocalDateTime now = LocalDateTime.now();
        p.account = account;
        p.amount = amount;
        p.paymentType = paymentType;
        p.installments = installments;
        p.brand = brand;
        p.pan = pan;
        p.card = card;
        p.aid = aid;
        p.nsu = Wire.num(nsu++, 6);
        p.authorization = paymentType == PIX ? "" : Wire.num(authorization++, 6);
        p.uniqueIdentifier = uniqueIdentifier;
        p.reference = reference;
        p.id = hash("trx|" + account.serial() + "|" + p.nsu + "|" + uniqueIdentifier).substring(0, 32).toUpperCase();
        p.arqc = arqc != null ? arqc : hash("arqc|" + p.id).substring(0, 16).toUpperCase();
        p.date = now.format(DateTimeFormatter.ofPattern("dd/MM"));
        p.hour = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        p.vendorReceipt = receipt(p, "VIA ESTABELECIMENTO", false);
        p.customerReceipt = receipt(p, "VIA CLIENTE", false);
        payments.add(p);
        return p;
    }

    synchronized Optional<Payment> byId(String id) {
        return payments.stream().filter(p -> p.id.equalsIgnoreCase(id.trim())).findFirst();
    }

    synchronized Optional<Payment> byUniqueIdentifier(String uniqueIdentifier) {
        return payments.stream().filter(p -> uniqueIdentifier.equals(p.uniqueIdentifier)).reduce((a, b) -> b);
    }

    /** Card payments of this terminal's account that are approved and were made with this card. */
    synchronized List<Payment> voidable(Account account, String card) {
        return payments.stream().filter(p -> p.account == account && p.state == State.APPROVED
                && p.paymentType != PIX && p.card.equals(card)).toList();
    }

    synchronized void settle(Payment p, State state) {
        p.state = state;
    }

    /** Voids an approved payment and returns its cancellation receipts (vendor, customer). */
    synchronized String[] voidPayment(Payment p) {
        p.state = State.VOIDED;
        String cancelNsu = Wire.num(nsu++, 6);
        return new String[]{receipt(p, "VIA ESTABELECIMENTO@NSU CANC " + cancelNsu, true),
                receipt(p, "VIA CLIENTE@NSU CANC " + cancelNsu, true)};
    }

    /** Receipt lines joined with '@', the terminal's line separator; the brand line comes first. */
    private static String receipt(Payment p, String copy, boolean cancellation) {
        Account a = p.account;
        List<String> lines = new ArrayList<>();
        String value = String.format("R$ %d,%02d", p.amount / 100, p.amount % 100);
        if (p.paymentType == PIX) {
            lines.add("PIX - PAGAMENTO INSTANTANEO");
        } else {
            lines.add(p.brand + " - " + switch (p.paymentType) {
                case DEBIT -> "DEBITO A VISTA";
                case CREDIT_WITH_INSTALLMENTS -> "CREDITO PARCELADO";
                default -> "CREDITO A VISTA";
            });
        }
        lines.add(cancellation ? "CANCELAMENTO " + copy : copy);
        lines.add(a.ownerName().toUpperCase());
        lines.add("CNPJ: " + a.cnpj());
        if (p.paymentType != PIX) lines.add(p.pan);
        lines.add(p.date + " " + p.hour);
        lines.add((cancellation ? "VALOR CANCELADO: " : "VALOR APROVADO: ") + value);
        if (p.paymentType == CREDIT_WITH_INSTALLMENTS) {
            long each = p.amount / p.installments;
            lines.add(p.installments + " PARCELAS DE " + String.format("%d,%02d", each / 100, each % 100));
        }
        lines.add("NSU: " + p.nsu);
        if (p.paymentType == PIX) {
            lines.add("ID: " + p.id);
        } else {
            lines.add("AUT: " + p.authorization);
            lines.add("AID: " + p.aid);
            lines.add("ARQC: " + p.arqc);
        }
        lines.add("idReceipt: " + hash("receipt|" + p.id + "|" + copy).substring(0, 32).toUpperCase());
        lines.add("idTrx: " + p.id);
        if (!p.reference.isBlank()) lines.add("REF " + p.reference.trim());
        if (!cancellation) lines.add("TRANSACAO APROVADA");
        return String.join("@", lines);
    }

    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends the two check digits of a CNPJ to its first twelve digits. */
    private static String cnpj(String twelve) {
        String n = twelve;
        for (int round = 0; round < 2; round++) {
            int sum = 0, weight = 2;
            for (int i = n.length() - 1; i >= 0; i--) {
                sum += (n.charAt(i) - '0') * weight;
                weight = weight == 9 ? 2 : weight + 1;
            }
            int r = sum % 11;
            n += r < 2 ? 0 : 11 - r;
        }
        return n;
    }
}
