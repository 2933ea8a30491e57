// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the end of the chip processing, with the acquirer's answer.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoFinishChip;

public class EntradaComandoFinishChip {
    public enum ResultadoComunicacaoAdquirente { TRANSACAO_APROVADA, TRANSACAO_NEGADA, ERRO_COMUNICACAO }

    private final ResultadoComunicacaoAdquirente resultado;
    private final String codigoRespostaAdquirente;
    private final byte[] dadosEMVRecebidos;
    private final byte[] listaTagsEMV;

    public EntradaComandoFinishChip(ResultadoComunicacaoAdquirente resultado, String codigoRespostaAdquirente,
            byte[] dadosEMVRecebidos, byte[] listaTagsEMV) {
        this.resultado = resultado;
        this.codigoRespostaAdquirente = codigoRespostaAdquirente;
        this.dadosEMVRecebidos = dadosEMVRecebidos;
        this.listaTagsEMV = listaTagsEMV;
    }

    public ResultadoComunicacaoAdquirente obtemResultadoComunicacaoAdquirente() { return resultado; }

    public String obtemCodigoRespostaAdquirente() { return codigoRespostaAdquirente; }

    public byte[] obtemDadosEMVRecebidos() { return dadosEMVRecebidos; }

    public byte[] obtemListaTagsEMV() { return listaTagsEMV; }

    public interface FinishChipCallback { void comandoFinishChipEncerrado(SaidaComandoFinishChip saida); }
}
