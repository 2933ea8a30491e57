// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the PIN capture's input.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoGetPin {
    private final int indiceChave;
    private final String pan;
    private final String mensagemPin;

    public EntradaComandoGetPin(int indiceChave, String pan, String mensagemPin) {
        this.indiceChave = indiceChave;
        this.pan = pan;
        this.mensagemPin = mensagemPin;
    }

    public int obtemIndiceChave() { return indiceChave; }

    public String obtemPan() { return pan; }

    public String obtemMensagemPin() { return mensagemPin; }

    public interface GetPinCallback { void comandoGetPinEncerrado(CodigosRetorno codigoRetorno, String pinBlockKsn); }
}
