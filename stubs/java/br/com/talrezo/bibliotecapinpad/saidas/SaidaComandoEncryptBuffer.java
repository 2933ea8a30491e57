// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the encryption's result.
package br.com.talrezo.bibliotecapinpad.saidas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class SaidaComandoEncryptBuffer {
    private CodigosRetorno resultadoOperacao;
    private byte[] ksn;
    private byte[] dadosCriptografados;

    public void informaResultadoOperacao(CodigosRetorno resultado) { resultadoOperacao = resultado; }

    public void informaKSN(byte[] ksn) { this.ksn = ksn; }

    public void informaDadosCriptografados(byte[] dados) { dadosCriptografados = dados; }

    public CodigosRetorno obtemResultadoOperacao() { return resultadoOperacao; }

    public byte[] obtemKSN() { return ksn; }

    public byte[] obtemDadosCriptografados() { return dadosCriptografados; }
}
