// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the pinpad information command's input (general information, id 00).
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoGetInfo {
    private final GetInfoCallback callback;

    public EntradaComandoGetInfo(GetInfoCallback callback) { this.callback = callback; }

    public GetInfoCallback obtemCallback() { return callback; }

    public interface GetInfoCallback { void comandoGetInfoEncerrado(CodigosRetorno codigoRetorno, String informacoes); }
}
