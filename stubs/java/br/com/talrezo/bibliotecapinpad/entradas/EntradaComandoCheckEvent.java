// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the event check's input: which events to wait for.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoCheckEvent {
    private final boolean teclas;
    private final boolean cartaoMagnetico;
    private final boolean cartaoChip;
    private final boolean contactless;

    public EntradaComandoCheckEvent(boolean teclas, boolean cartaoMagnetico, boolean cartaoChip, boolean contactless) {
        this.teclas = teclas;
        this.cartaoMagnetico = cartaoMagnetico;
        this.cartaoChip = cartaoChip;
        this.contactless = contactless;
    }

    public boolean verificaTeclas() { return teclas; }

    public boolean verificaCartaoMagnetico() { return cartaoMagnetico; }

    public boolean verificaCartaoChip() { return cartaoChip; }

    public boolean verificaContactless() { return contactless; }

    public interface CheckEventCallback { void comandoCheckEventEncerrado(CodigosRetorno codigoRetorno, String evento); }
}
