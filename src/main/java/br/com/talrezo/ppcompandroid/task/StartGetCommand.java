package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.PPCompListener;
import br.com.talrezo.ppcompandroid.listener.PPListener;

/**
 * A PP-COMP command run as a start call followed by get calls while the pinpad answers
 * PP_PROCESSING or PP_NOTIFY. Each subclass names its two calls and answers its callback.
 */
public abstract class StartGetCommand {

    protected final PPCompAndroid ppCompAndroid;
    private final PPListener ppListener;

    protected StartGetCommand(PPCompAndroid ppCompAndroid, PPListener ppListener) {
        this.ppCompAndroid = ppCompAndroid;
        this.ppListener = ppListener;
    }

    protected abstract int start(String input);

    protected abstract int get(byte[] output);

    /** Answers the callback given to StartGetTask with the result and the pinpad's output. */
    protected abstract void answer(Object callback, CodigosRetorno codigoRetorno, String output);

    /** A PP_NOTIFY text: to the PPListener when there is one, else shown by the library's listener. */
    void notificacao(String mensagem) {
        if (ppListener != null) {
            ppListener.notificacao(mensagem);
        } else {
            PPCompListener.getInstance().message(mensagem, PPCompAndroid.MessageType.Display);
        }
    }
}
