/*
 * Runs the pinpad FinishChip step off the UI thread and reports the outcome through a callback.
 * doInBackground builds two strings from the input: one with the acquirer result and the received
 * EMV data, and one with the list of EMV tags to return. It passes both to PP_FinishChip with a
 * 1024-byte buffer. When the status is OK, onPostExecute decodes that buffer into the approval
 * flag, the EMV data and the issuer script results.
 */
package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoFinishChip;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoFinishChip;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;
import br.com.talrezo.ppcompandroid.util.Util;

import java.nio.charset.StandardCharsets;

public class FinishChip extends AsyncTask<EntradaComandoFinishChip, Void, SaidaComandoFinishChip> {

    private PPCompAndroid ppCompAndroid;
    private byte[] vbOutput = new byte[1024];
    private EntradaComandoFinishChip.FinishChipCallback mFinishChipCallback;
    private Integer iSt;

    public FinishChip(EntradaComandoFinishChip.FinishChipCallback finishChipCallback) {
        this.mFinishChipCallback = finishChipCallback;
        this.ppCompAndroid = PPCompDevice.getPPCompAndroid();
    }

    @Override
    protected SaidaComandoFinishChip doInBackground(EntradaComandoFinishChip... entradaComandoFinishChips) {

        StringBuilder saida = new StringBuilder();

        // The first field is one digit from getCommStatus, then a fixed 0, then the acquirer
        // response code as given.
        saida.append( getCommStatus(entradaComandoFinishChips[0].obtemResultadoComunicacaoAdquirente()));
        saida.append('0');
        saida.append(entradaComandoFinishChips[0].obtemCodigoRespostaAdquirente());

        //Tipo        Digito                          Tamanho                     Significado
        //String         3                 Quantidade de bytes a serem transferidos
        //String         N                 EMV Tag list - Formato TLV (Tag, Length, Value)
        if ((entradaComandoFinishChips[0].obtemDadosEMVRecebidos()==null)||(new String(entradaComandoFinishChips[0].obtemDadosEMVRecebidos(), StandardCharsets.ISO_8859_1).length()<=0)){
            saida.append("000");
        }else {
            // EMV data is sent as text at two characters per byte, after its byte count in three
            // digits: 12 hex characters give "006"; null or empty data gives "000".
            saida.append(String.format("%03d", new String(entradaComandoFinishChips[0].obtemDadosEMVRecebidos(), StandardCharsets.ISO_8859_1).length()/2));
            saida.append(new String(entradaComandoFinishChips[0].obtemDadosEMVRecebidos(), StandardCharsets.ISO_8859_1));
        }

        String strTemp = saida.toString() + "000";

        StringBuilder listaTags = new StringBuilder();

        // Lista de tags EMV a serem retornadas
        if (entradaComandoFinishChips[0].obtemListaTagsEMV() != null ) {
            // The tag list uses the same three-digit byte count followed by the tag text, or "000"
            // when no list is given.
            listaTags.append(String.format("%03d", entradaComandoFinishChips[0].obtemListaTagsEMV().length/2));
            listaTags.append(new String(entradaComandoFinishChips[0].obtemListaTagsEMV(), StandardCharsets.ISO_8859_1));
        }else {
            listaTags.append("000");
        }

        iSt = ppCompAndroid.PP_FinishChip(strTemp, listaTags.toString(), vbOutput);

        return new SaidaComandoFinishChip();
    }

    /**
     * Approved and denied both map to 0, and a communication error maps to 1; any other value
     * yields an empty string, which leaves no digit in the command.
     */
    private static String getCommStatus(EntradaComandoFinishChip.ResultadoComunicacaoAdquirente status) {
        switch (status) {
            case TRANSACAO_APROVADA:
            case TRANSACAO_NEGADA:
                return "0";
            case ERRO_COMUNICACAO:
                return "1";
            default:
                return "";
        }
    }

    @Override
    protected void onPostExecute(SaidaComandoFinishChip saida) {

        String output = new String(vbOutput, StandardCharsets.ISO_8859_1);
        CodigosRetorno mRetorno = RetornoPinpad.parseCodigoRetorno(iSt);

        if (mRetorno == CodigosRetorno.OK)
        {
            saida.informaTransacaoAprovada(output.charAt(0)=='0');

            // The response holds one approval character, a three-digit EMV byte count, the EMV
            // hex, a two-digit script count and the script results; with a count of 002 the EMV
            // data is characters 4 to 8 and the script count is at 8 to 10.
            int iCntDados = Integer.parseInt(output.substring(1, 4));
            int iDados = 4 + (iCntDados * 2);

            if (iCntDados != 0) {
                saida.informaDadosEMV(Util.hexStringToByteArray(output.substring(4,iDados)));
            }

            int iDadosScript = Integer.parseInt(output.substring(iDados,iDados + 2));
            int iPos = iDados + 2;

            if (iDadosScript != 0) {
                saida.informaIssuerScriptsResults(Util.hexStringToByteArray(output.substring(iPos,iDadosScript * 2 + iPos)));
            }
            saida.informaResultadoOperacao(RetornoPinpad.parseCodigoRetorno(iSt));
        }

        // This is set outside the OK branch so that failures also carry their code to the
        // callback.
        saida.informaResultadoOperacao(mRetorno);

        mFinishChipCallback.comandoFinishChipEncerrado(saida);
        super.onPostExecute(saida);
    }

}
