// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the information command's input for one acquirer network.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoGetInfoEx {
    private final int indiceAdquirente;

    public EntradaComandoGetInfoEx(int indiceAdquirente) { this.indiceAdquirente = indiceAdquirente; }

    public int obtemIndiceAdquirente() { return indiceAdquirente; }

    public interface GetInfoExCallback { void comandoGetInfoExEncerrado(CodigosRetorno codigoRetorno, String informacoes); }
}
