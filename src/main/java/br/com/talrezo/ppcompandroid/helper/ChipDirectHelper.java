package br.com.talrezo.ppcompandroid.helper;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoChipDirect;
import br.com.talrezo.ppcompandroid.util.Util;

/** Chip direct input: slot "00" (the chip reader), the APDU's byte count in 3 digits, the APDU in hex. */
public class ChipDirectHelper {
    public static String chipDirectInputHelper(EntradaComandoChipDirect entrada) {
        byte[] apdu = entrada.obtemApdu();
        return String.format("00%03d%s", apdu.length, Util.byte2HexStr(apdu));
    }
}
