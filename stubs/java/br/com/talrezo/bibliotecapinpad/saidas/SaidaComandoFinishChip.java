// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the chip processing's final result.
package br.com.talrezo.bibliotecapinpad.saidas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class SaidaComandoFinishChip {
    private CodigosRetorno resultadoOperacao;
    private boolean transacaoAprovada;
    private byte[] dadosEMV;
    private byte[] issuerScriptsResults;

    public void informaResultadoOperacao(CodigosRetorno resultado) { resultadoOperacao = resultado; }

    public void informaTransacaoAprovada(boolean aprovada) { transacaoAprovada = aprovada; }

    public void informaDadosEMV(byte[] dados) { dadosEMV = dados; }

    public void informaIssuerScriptsResults(byte[] resultados) { issuerScriptsResults = resultados; }

    public CodigosRetorno obtemResultadoOperacao() { return resultadoOperacao; }

    public boolean obtemTransacaoAprovada() { return transacaoAprovada; }

    public byte[] obtemDadosEMV() { return dadosEMV; }

    public byte[] obtemIssuerScriptsResults() { return issuerScriptsResults; }
}
