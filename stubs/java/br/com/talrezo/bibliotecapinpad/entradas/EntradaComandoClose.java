// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the close command's input.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoClose {
    private final CloseCallback callback;

    public EntradaComandoClose(CloseCallback callback) { this.callback = callback; }

    public CloseCallback obtemCallback() { return callback; }

    public interface CloseCallback { void comandoCloseEncerrado(CodigosRetorno codigoRetorno); }
}
