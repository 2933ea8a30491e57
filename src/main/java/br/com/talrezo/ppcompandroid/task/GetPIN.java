/*
 * Drives PIN capture under StartGetTask. The start call takes the string built by GetPINHelper,
 * and get is polled while the pinpad answers PP_PROCESSING or PP_NOTIFY.
 */
package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetPin;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.listener.PPListener;

/** Captures the PIN; the output is the encrypted PIN block and the KSN. */
public class GetPIN extends StartGetCommand {

    public GetPIN(PPCompAndroid ppCompAndroid, PPListener ppListener) {
        super(ppCompAndroid, ppListener);
    }

    @Override
    protected int start(String input) {
        return ppCompAndroid.PP_StartGetPIN(input);
    }

    @Override
    protected int get(byte[] output) {
        return ppCompAndroid.PP_GetPIN(output);
    }

    /**
     * The callback must be a GetPinCallback, or the cast throws on the main thread. It receives
     * text only on PP_OK.
     */
    @Override
    protected void answer(Object callback, CodigosRetorno codigoRetorno, String output) {
        ((EntradaComandoGetPin.GetPinCallback) callback).comandoGetPinEncerrado(codigoRetorno, output);
    }
}
