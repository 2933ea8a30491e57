// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): a command (APDU) sent straight to the chip card.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoChipDirect {
    private final byte[] apdu;

    public EntradaComandoChipDirect(byte[] apdu) { this.apdu = apdu; }

    public byte[] obtemApdu() { return apdu; }

    public interface ChipDirectCallback { void comandoChipDirectEncerrado(CodigosRetorno codigoRetorno, String resposta); }
}
