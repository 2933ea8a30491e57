package br.com.talrezo.ppcompandroid.listener;

/** Receives the notifications (PP_NOTIFY texts) of a running start/get command. */
public interface PPListener {
    void notificacao(String mensagem);
}
