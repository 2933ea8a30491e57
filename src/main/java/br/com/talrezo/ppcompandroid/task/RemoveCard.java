/*
 * Runs remove card under StartGetTask. The start call takes the input string, and get is polled
 * while the pinpad answers PP_PROCESSING or PP_NOTIFY.
 */
package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoRemoveCard;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.listener.PPListener;

/** Shows the message until the card is taken out. */
public class RemoveCard extends StartGetCommand {

    public RemoveCard(PPCompAndroid ppCompAndroid, PPListener ppListener) {
        super(ppCompAndroid, ppListener);
    }

    @Override
    protected int start(String input) {
        return ppCompAndroid.PP_StartRemoveCard(input);
    }

    @Override
    protected int get(byte[] output) {
        return ppCompAndroid.PP_RemoveCard(output);
    }

    /**
     * The output text is dropped because RemoveCardCallback takes only the code. The callback must
     * be of that type, or the cast throws.
     */
    @Override
    protected void answer(Object callback, CodigosRetorno codigoRetorno, String output) {
        ((EntradaComandoRemoveCard.RemoveCardCallback) callback).comandoRemoveCardEncerrado(codigoRetorno);
    }
}
