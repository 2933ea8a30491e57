// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it):
// the caller's user interface, which the pinpad library drives.
package br.com.talrezo.bibliotecapinpad;

public interface InterfaceUsuarioPinpad {
    /** Shows a message of the pinpad. */
    void mensagemNotificacao(String mensagem);

    /** The PIN being typed now has this many digits (-1: entry started, -2: entry finished). */
    void notificacaoCapturaPin(int digitos);

    /** Shows a menu; the choice comes back later through the library (1-based, 0 = none). */
    void menu(String titulo, String[] opcoes);

    /** Lights the contactless LEDs given as bits (8 = first). */
    void leds(byte estado);
}
