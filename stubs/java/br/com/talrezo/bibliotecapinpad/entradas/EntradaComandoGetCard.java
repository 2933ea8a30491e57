// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the card read's input.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

import java.util.Date;

public class EntradaComandoGetCard {
    private final int indiceAdquirente;
    private final int tipoAplicacao;
    private final long valorTotal;
    private final Date dataHora;
    private final String timestamp;

    public EntradaComandoGetCard(int indiceAdquirente, int tipoAplicacao, long valorTotal, Date dataHora, String timestamp) {
        this.indiceAdquirente = indiceAdquirente;
        this.tipoAplicacao = tipoAplicacao;
        this.valorTotal = valorTotal;
        this.dataHora = dataHora;
        this.timestamp = timestamp;
    }

    public int obtemIndiceAdquirente() { return indiceAdquirente; }

    public int obtemTipoAplicacao() { return tipoAplicacao; }

    public long obtemValorTotal() { return valorTotal; }

    public Date obtemDataHora() { return dataHora; }

    public String obtemTimestamp() { return timestamp; }

    public interface GetCardCallback { void comandoGetCardEncerrado(CodigosRetorno codigoRetorno, String dadosCartao); }
}
