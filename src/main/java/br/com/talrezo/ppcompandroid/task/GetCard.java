/*
 * Runs the get card pair under StartGetTask. The start call takes the string from GetCardHelper,
 * and get is polled while PP_PROCESSING or PP_NOTIFY come back.
 */
package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetCard;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.listener.PPListener;

/** Reads a card; the output holds the card's data. */
public class GetCard extends StartGetCommand {

    public GetCard(PPCompAndroid ppCompAndroid, PPListener ppListener) {
        super(ppCompAndroid, ppListener);
    }

    @Override
    protected int start(String input) {
        return ppCompAndroid.PP_StartGetCard(input);
    }

    @Override
    protected int get(byte[] output) {
        return ppCompAndroid.PP_GetCard(output);
    }

    /**
     * The cast means the task must be built with a GetCardCallback. The output text is empty
     * unless the result is PP_OK.
     */
    @Override
    protected void answer(Object callback, CodigosRetorno codigoRetorno, String output) {
        ((EntradaComandoGetCard.GetCardCallback) callback).comandoGetCardEncerrado(codigoRetorno, output);
    }
}
