/*
 * Plugs the check event pair of PP-COMP calls into StartGetTask. The start call sends the
 * four-flag input once, and get is then polled while the pinpad answers PP_PROCESSING or
 * PP_NOTIFY.
 */
package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoCheckEvent;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.listener.PPListener;

/** Waits for the events asked for (keys, cards); the output names the event. */
public class CheckEvent extends StartGetCommand {

    public CheckEvent(PPCompAndroid ppCompAndroid, PPListener ppListener) {
        super(ppCompAndroid, ppListener);
    }

    @Override
    protected int start(String input) {
        return ppCompAndroid.PP_StartCheckEvent(input);
    }

    @Override
    protected int get(byte[] output) {
        return ppCompAndroid.PP_CheckEvent(output);
    }

    /**
     * The callback given to StartGetTask must be a CheckEventCallback, or this cast throws
     * ClassCastException on the main thread.
     */
    @Override
    protected void answer(Object callback, CodigosRetorno codigoRetorno, String output) {
        ((EntradaComandoCheckEvent.CheckEventCallback) callback).comandoCheckEventEncerrado(codigoRetorno, output);
    }
}
