/*
 * Turns an integer PP-COMP code into CodigosRetorno by looking it up as a Retornos ordinal and
 * then switching on it. Several library codes share one outside code.
 */
package br.com.talrezo.ppcompandroid.util;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.ppcompandroid.constants.Retornos;

/** Maps a PP-COMP return code onto the outside API's CodigosRetorno. */
public class RetornoPinpad {
    public static CodigosRetorno parseCodigoRetorno(Integer codigo) {
        // A null code, or one outside the ordinals such as -1 or 200, maps to ERRO_DESCONHECIDO
        // without reaching the switch.
        Retornos retorno = codigo == null ? null : Retornos.getByInt(codigo);
        if (retorno == null) return CodigosRetorno.ERRO_DESCONHECIDO;
        switch (retorno) {
            case PP_OK: return CodigosRetorno.OK;
            case PP_PROCESSING: return CodigosRetorno.PROCESSANDO;
            case PP_NOTIFY: return CodigosRetorno.NOTIFICACAO;
            case PP_INVCALL: return CodigosRetorno.CHAMADA_INVALIDA;
            case PP_INVPARM:
            case PP_MISSPARM: return CodigosRetorno.PARAMETRO_INVALIDO;
            case PP_TIMEOUT: return CodigosRetorno.TIMEOUT;
            case PP_CANCEL: return CodigosRetorno.OPERACAO_CANCELADA;
            case PP_ALREADYOPEN: return CodigosRetorno.PINPAD_JA_ABERTO;
            case PP_NOTOPEN: return CodigosRetorno.PINPAD_NAO_ABERTO;
            case PP_EXECERR: return CodigosRetorno.ERRO_EXECUCAO;
            case PP_NOFUNC: return CodigosRetorno.FUNCAO_NAO_SUPORTADA;
            case PP_TABEXP: return CodigosRetorno.TABELAS_EXPIRADAS;
            case PP_TABERR: return CodigosRetorno.ERRO_GRAVACAO_TABELAS;
            case PP_NOAPPLIC: return CodigosRetorno.APLICACAO_NAO_ENCONTRADA;
            // All five communication failures collapse into ERRO_COMUNICACAO, so callers cannot
            // tell a port error from a timeout.
            case PP_PORTERR:
            case PP_COMMERR:
            case PP_UNKNOWNSTAT:
            case PP_RSPERR:
            case PP_COMMTOUT: return CodigosRetorno.ERRO_COMUNICACAO;
            case PP_ERRPIN: return CodigosRetorno.ERRO_PIN;
            case PP_NOCARD: return CodigosRetorno.CARTAO_AUSENTE;
            case PP_CARDBLOCKED: return CodigosRetorno.CARTAO_BLOQUEADO;
            case PP_CARDEXPIRED: return CodigosRetorno.CARTAO_EXPIRADO;
            // Unlisted codes from PP_DUMBCARD on, such as PP_CARDINV (62), become ERRO_CARTAO.
            // Unlisted lower ones, such as PP_F1 (4), PP_INTERR (40) or an RFU placeholder, become
            // ERRO_DESCONHECIDO.
            default:
                return retorno.ordinal() >= Retornos.PP_DUMBCARD.ordinal()
                        ? CodigosRetorno.ERRO_CARTAO : CodigosRetorno.ERRO_DESCONHECIDO;
        }
    }
}
