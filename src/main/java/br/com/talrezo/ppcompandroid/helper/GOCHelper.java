package br.com.talrezo.ppcompandroid.helper;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGoOnChip;

import java.nio.charset.StandardCharsets;

/**
 * Go on chip input: amount (12), cashback (12), blacklisted "0", forced online (1), mode 3
 * (DUKPT 3DES), key index (2), working key (32, blank under DUKPT), risk management "0", floor
 * limit (8), target percentages (2 + 2), threshold (8), the three terminal action codes (3 x 10),
 * acquirer data length "000", then the EMV tags to return: byte count (3) and the tags in hex, and
 * "000" optional tags.
 */
public class GOCHelper {
    public String goOnChipInputHelper(EntradaComandoGoOnChip entrada) {
        String tags = entrada.obtemListaTagsEMV() == null ? ""
                : new String(entrada.obtemListaTagsEMV(), StandardCharsets.ISO_8859_1);
        return String.format("%012d", entrada.obtemValorTotal())
                + String.format("%012d", 0)
                + "0"
                + (entrada.obtemForcaOnline() ? '1' : '0')
                + "3"
                + String.format("%02d", entrada.obtemIndiceChave())
                + String.format("%32s", "")
                + "0"
                + String.format("%08d%02d%02d%08d", 0, 0, 0, 0)
                + String.format("%030d", 0)
                + "000"
                + String.format("%03d", tags.length() / 2) + tags
                + "000";
    }
}
