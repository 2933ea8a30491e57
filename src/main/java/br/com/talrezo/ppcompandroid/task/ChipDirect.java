/*
 * Fits the chip direct pair into StartGetTask. The start call takes the string built by
 * ChipDirectHelper, and get is polled until the pinpad gives a final code.
 */
package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoChipDirect;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.listener.PPListener;

/** Sends a command straight to the chip card; the output is the card's answer. */
public class ChipDirect extends StartGetCommand {

    public ChipDirect(PPCompAndroid ppCompAndroid, PPListener ppListener) {
        super(ppCompAndroid, ppListener);
    }

    @Override
    protected int start(String input) {
        return ppCompAndroid.PP_StartChipDirect(input);
    }

    @Override
    protected int get(byte[] output) {
        return ppCompAndroid.PP_ChipDirect(output);
    }

    /**
     * The callback must be a ChipDirectCallback, or the cast throws on the main thread. Output
     * text reaches it only when the result is PP_OK.
     */
    @Override
    protected void answer(Object callback, CodigosRetorno codigoRetorno, String output) {
        ((EntradaComandoChipDirect.ChipDirectCallback) callback).comandoChipDirectEncerrado(codigoRetorno, output);
    }
}
