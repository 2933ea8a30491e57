// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it):
// the result codes of the pinpad functions.
package br.com.talrezo.bibliotecapinpad.definicoes;

public enum CodigosRetorno {
    OK, PROCESSANDO, NOTIFICACAO, CHAMADA_INVALIDA, PARAMETRO_INVALIDO, TIMEOUT, OPERACAO_CANCELADA,
    PINPAD_JA_ABERTO, PINPAD_NAO_ABERTO, ERRO_EXECUCAO, FUNCAO_NAO_SUPORTADA, TABELAS_EXPIRADAS,
    ERRO_GRAVACAO_TABELAS, APLICACAO_NAO_ENCONTRADA, ERRO_COMUNICACAO, ERRO_PIN, CARTAO_AUSENTE, ERRO_CARTAO,
    CARTAO_BLOQUEADO, CARTAO_EXPIRADO, ERRO_DESCONHECIDO
}
