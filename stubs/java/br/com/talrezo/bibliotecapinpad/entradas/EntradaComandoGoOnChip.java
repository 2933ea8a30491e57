// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the chip processing's input.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoGoOnChip {
    private final long valorTotal;
    private final int indiceChave;
    private final boolean forcaOnline;
    private final byte[] listaTagsEMV;
    private final String mensagemPin;
    private final int timeoutInatividade;

    public EntradaComandoGoOnChip(long valorTotal, int indiceChave, boolean forcaOnline, byte[] listaTagsEMV,
            String mensagemPin, int timeoutInatividade) {
        this.valorTotal = valorTotal;
        this.indiceChave = indiceChave;
        this.forcaOnline = forcaOnline;
        this.listaTagsEMV = listaTagsEMV;
        this.mensagemPin = mensagemPin;
        this.timeoutInatividade = timeoutInatividade;
    }

    public long obtemValorTotal() { return valorTotal; }

    public int obtemIndiceChave() { return indiceChave; }

    public boolean obtemForcaOnline() { return forcaOnline; }

    public byte[] obtemListaTagsEMV() { return listaTagsEMV; }

    public String obtemMensagemPin() { return mensagemPin; }

    public int obtemTimeoutInatividade() { return timeoutInatividade; }

    public interface GoOnChipCallback { void comandoGoOnChipEncerrado(CodigosRetorno codigoRetorno, String resultado); }
}
