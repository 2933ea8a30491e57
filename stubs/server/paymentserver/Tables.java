// Stand-in for the payment server (part of it): the EMV tables (AIDs, CA public keys), products and working key it loads into terminals.
package paymentserver;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** The acquirer's tables for one account, versioned by the time the server built its keys. */
final class Tables {
    static final int ACQUIRER = 3;
    /** Registry id, AID, application type (1 credit, 2 debit), brand and label of each application. */
    static final String[][] APPLICATIONS = {
            {"1", "A0000000031010", "1", "VISA", "CREDITO VISA"},
            {"2", "A0000000032010", "2", "VISA", "DEBITO VISA"},
            {"3", "A0000000041010", "1", "MASTERCARD", "CREDITO MASTER"},
            {"4", "A0000000043060", "2", "MASTERCARD", "DEBITO MAESTRO"},
    };
    private static final String REQUIRED_TAGS = "9F269F279F109F379F36959A9C9F025F2A829F1A9F039F339F3484";
    private static final String OPTIONAL_TAGS = "5F345F245F20";

    final String version = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmm"));
    final RSAPublicKey workingKey;
    private final RSAPublicKey[] caKeys = new RSAPublicKey[2];

    Tables() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            workingKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
            for (int i = 0; i < caKeys.length; i++) caKeys[i] = (RSAPublicKey) generator.generateKeyPair().getPublic();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String dwk() {
        String body = "2" + Wire.text(hex(workingKey.getModulus()), 256) + Wire.text(hex(workingKey.getPublicExponent()), 6);
        return "DWK" + Wire.num(body.length(), 3) + body;
    }

    String tli() {
        return "TLI012" + Wire.num(ACQUIRER, 2) + version;
    }

    /** One AID record per application, its merchant and terminal ids taken from the account and serial. */
    List<String> aidRecords(Ledger.Account account) {
        List<String> records = new ArrayList<>();
        String terminalId = Wire.textRight(account.serial().length() > 8
                ? account.serial().substring(account.serial().length() - 8) : account.serial(), 8);
        for (String[] app : APPLICATIONS) {
            String aid = app[1];
            String record = "1" + Wire.num(ACQUIRER, 2) + Wire.num(Long.parseLong(app[0]), 2)
                    + Wire.num(aid.length() / 2, 2) + Wire.textRight(aid, 32).replace(' ', '0')
                    + Wire.num(Long.parseLong(app[2]), 2) + Wire.textRight(app[4], 16) + "03"
                    + "008C" + "0000" + "0000" + "076" + "986" + "2"
                    + Wire.text(account.cnpj(), 15) + "5999" + terminalId
                    + "E0F8C8" + "6000F0A001" + "22"
                    + "D84000A800" + "0010000000" + "D84004F800" + "00000000" + "R" + "1" + "1"
                    + "99999999" + "00000000" + "00005000" + "0002" + "0"
                    + Wire.textRight("9F02065F2A029A039C0195059F3704", 40).replace(' ', '0')
                    + Wire.textRight("9F3704", 40).replace(' ', '0')
                    + "Y1Z1Y3Z3" + "D84000A800" + "0010000000" + "D84004F800"
                    + Wire.dyn(Wire.num(REQUIRED_TAGS.length() / 2, 3) + REQUIRED_TAGS, 3)
                    + Wire.dyn(Wire.num(OPTIONAL_TAGS.length() / 2, 3) + OPTIONAL_TAGS, 3);
            String body = "01" + Wire.num(record.length(), 3) + record;
            records.add("TLR" + Wire.num(body.length(), 3) + body);
        }
        return records;
    }

    /** One CA public key record per card scheme (table 2), with its SHA-1 check sum. */
    List<String> caKeyRecords() {
        String[][] keys = {{"A000000003", "92"}, {"A000000004", "F1"}};
        List<String> records = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            String modulus = hex(caKeys[i].getModulus()), exponent = hex(caKeys[i].getPublicExponent());
            String record = "2" + Wire.num(ACQUIRER, 2) + Wire.num(i + 1, 2) + keys[i][0] + keys[i][1] + "00"
                    + (exponent.length() / 2) + Wire.textRight(exponent, 6).replace(' ', '0')
                    + Wire.num(modulus.length() / 2, 3) + Wire.textRight(modulus, 496).replace(' ', '0')
                    + "1" + sha1(keys[i][0] + keys[i][1] + modulus + exponent) + "0".repeat(42);
            String body = "01" + Wire.num(record.length(), 3) + record;
            records.add("TLR" + Wire.num(body.length(), 3) + body);
        }
        return records;
    }

    String tle() {
        return "TLE000";
    }

    /** Product list: acquirer and registry id of each credit, then each debit application. */
    String lop() {
        StringBuilder credit = new StringBuilder(), debit = new StringBuilder();
        for (String[] app : APPLICATIONS) {
            String tag = Wire.num(ACQUIRER, 2) + Wire.num(Long.parseLong(app[0]), 2);
            (app[2].equals("1") ? credit : debit).append(tag);
        }
        return "LOP" + Wire.num(credit.length(), 3) + Wire.segment(credit.toString(), 2, 4)
                + Wire.num(debit.length(), 3) + Wire.segment(debit.toString(), 2, 4);
    }

    /** Every product, for reading a card whatever its application. */
    String products() {
        StringBuilder all = new StringBuilder();
        for (String[] app : APPLICATIONS) all.append(Wire.num(ACQUIRER, 2)).append(Wire.num(Long.parseLong(app[0]), 2));
        return all.toString();
    }

    static String[] application(int registryId) {
        for (String[] app : APPLICATIONS) if (Integer.parseInt(app[0]) == registryId) return app;
        return null;
    }

    private static String hex(BigInteger value) {
        String h = value.toString(16).toUpperCase();
        return h.length() % 2 == 0 ? h : "0" + h;
    }

    private static String sha1(String hex) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(HexFormat.of().parseHex(hex)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
