// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the card removal's input: the message shown until the card is out.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

public class EntradaComandoRemoveCard {
    private final String mensagem;

    public EntradaComandoRemoveCard(String mensagem) { this.mensagem = mensagem; }

    public String obtemMensagemRemoveCard() { return mensagem; }

    public interface RemoveCardCallback { void comandoRemoveCardEncerrado(CodigosRetorno codigoRetorno); }
}
