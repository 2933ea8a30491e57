package br.com.talrezo.ppcompandroid.helper;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoCheckEvent;

/** Check event input: four flags, 1 = wait for it: keys, magnetic card, chip card, contactless. */
public class CheckEventHelper {
    public static StringBuilder input(EntradaComandoCheckEvent entrada) {
        return new StringBuilder()
                .append(entrada.verificaTeclas() ? '1' : '0')
                .append(entrada.verificaCartaoMagnetico() ? '1' : '0')
                .append(entrada.verificaCartaoChip() ? '1' : '0')
                .append(entrada.verificaContactless() ? '1' : '0');
    }
}
