package br.com.talrezo.ppcompandroid.helper;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetPin;

/**
 * Get PIN input: mode 3 (DUKPT 3DES), key index (2), working key (32, blank under DUKPT), PAN
 * length (2) and PAN, one entry, 4 to 12 digits, and the 32-char message.
 */
public class GetPINHelper {
    public static StringBuilder input(EntradaComandoGetPin entrada) {
        String pan = entrada.obtemPan();
        String mensagem = entrada.obtemMensagemPin() == null ? "" : entrada.obtemMensagemPin();
        return new StringBuilder()
                .append('3')
                .append(String.format("%02d", entrada.obtemIndiceChave()))
                .append(String.format("%32s", ""))
                .append(String.format("%02d", pan.length())).append(pan)
                .append("10412")
                .append(String.format("%-32.32s", mensagem));
    }
}
