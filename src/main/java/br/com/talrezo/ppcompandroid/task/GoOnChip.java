/*
 * Runs go on chip under StartGetTask. The start call takes GOCHelper's string, get repeats while
 * PP_PROCESSING or PP_NOTIFY come back, and each PP_NOTIFY text reaches notificacao.
 */
package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGoOnChip;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.listener.PPListener;

/** Processes the chip card (risk management, cardholder verification, first cryptogram). */
public class GoOnChip extends StartGetCommand {

    public GoOnChip(PPCompAndroid ppCompAndroid, PPListener ppListener) {
        super(ppCompAndroid, ppListener);
    }

    @Override
    protected int start(String input) {
        return ppCompAndroid.PP_StartGoOnChip(input);
    }

    @Override
    protected int get(byte[] output) {
        return ppCompAndroid.PP_GoOnChip(output);
    }

    /**
     * The callback must be a GoOnChipCallback. The output passed is empty unless the final code is
     * PP_OK.
     */
    @Override
    protected void answer(Object callback, CodigosRetorno codigoRetorno, String output) {
        ((EntradaComandoGoOnChip.GoOnChipCallback) callback).comandoGoOnChipEncerrado(codigoRetorno, output);
    }
}
