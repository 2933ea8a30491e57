/*
 * Runs the pinpad EncryptBuffer command off the UI thread and passes the result to a callback.
 * doInBackground builds one command string from the single input, with a layout that depends on
 * whether the mode is master/working key or DUKPT. It calls PP_EncryptBuffer with a 1024-byte
 * buffer and keeps the status, the mode code and the response text in fields. onPostExecute, which
 * AsyncTask runs afterwards, reads those fields to split the response, fill the output and notify
 * the callback.
 */
package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;
import br.com.talrezo.bibliotecapinpad.definicoes.ModoCriptografia;
import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoEncryptBuffer;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoEncryptBuffer;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.constants.Retornos;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Classe que executa o comando EncryptBuffer
 */

public class EncryptBuffer extends AsyncTask<EntradaComandoEncryptBuffer,Void,SaidaComandoEncryptBuffer> {

    private PPCompAndroid ppCompAndroid;
    /**
     * Holds the status from the pinpad call, or the ordinal of Retornos.PP_INVPARM when the input
     * is rejected before the call; onPostExecute maps it through RetornoPinpad.
     */
    private int iSt;
    private String output;
    private byte[] vbOutput;
    private EntradaComandoEncryptBuffer.EncryptBufferCallback encryptBufferCallback;
    /**
     * The mode digit is sent as the first command character and later picks how the response is
     * split: 0 DES, 1 3DES, 2 DUKPT DES, 3 DUKPT 3DES, 5 DUKPT with the CBC flag.
     */
    private int modoCriptografia;
    /**
     * Holds the number of DUKPT input characters; the DAT2, DAT4 and DAT5 variants set it to 1000
     * so that the size check rejects the command.
     */
    private int sizeDataIn;

    public EncryptBuffer(EntradaComandoEncryptBuffer.EncryptBufferCallback encryptBufferCallback) {
        this.encryptBufferCallback = encryptBufferCallback;
        this.ppCompAndroid = PPCompDevice.getPPCompAndroid();
    }

    @Override
    protected SaidaComandoEncryptBuffer doInBackground(EntradaComandoEncryptBuffer... entradaComandoEncryptBuffer) {
        vbOutput = new byte[1024];
        // Spaces prefill the buffer, so positions the pinpad leaves unwritten read as blanks in
        // the response text.
        Arrays.fill(vbOutput, (byte) 0x20);

        StringBuilder command = new StringBuilder();

        modoCriptografia = 0;

        //modo de operação DES/3DES e informa dados de entrada
        if ((entradaComandoEncryptBuffer[0].obtemModoCriptografia() == ModoCriptografia.MK_WK_3DES)||
                (entradaComandoEncryptBuffer[0].obtemModoCriptografia() == ModoCriptografia.MK_WK_DES)){

            if ((entradaComandoEncryptBuffer[0].obtemModoCriptografia() == ModoCriptografia.MK_WK_DES)){
                modoCriptografia = 0;
            }
            if ((entradaComandoEncryptBuffer[0].obtemModoCriptografia() == ModoCriptografia.MK_WK_3DES)){
                modoCriptografia = 1;
            }

            command.append(String.format("%d",modoCriptografia));
            command.append(String.format("%02d",entradaComandoEncryptBuffer[0].obtemIndiceChave()));
            // The working key is left-aligned and padded to 32 characters, and the data block is
            // right-aligned to 16; with 3DES and key index 5 the command starts "105".
            command.append(String.format("%-32s", new String(entradaComandoEncryptBuffer[0].obtemWorkingKey(),StandardCharsets.ISO_8859_1)));
            command.append(String.format("%16s", new String(entradaComandoEncryptBuffer[0].obtemBlocoDados(), StandardCharsets.ISO_8859_1)));
        }

        //modo DUKPT e informa dados de entrada
        if((entradaComandoEncryptBuffer[0].obtemModoCriptografia()== ModoCriptografia.DUKPT_3DES)||
                (entradaComandoEncryptBuffer[0].obtemModoCriptografia()== ModoCriptografia.DUKPT_DES)){

            modoCriptografia = 2;

            if ((entradaComandoEncryptBuffer[0].obtemModoCriptografia() == ModoCriptografia.DUKPT_3DES)){
                modoCriptografia = 3;
            }

            // The CBC flag overrides both DUKPT digits; it is read only on this branch, so
            // master/working key modes never use it.
            if ((entradaComandoEncryptBuffer[0].modoBlocoCBC() == true)){
                modoCriptografia = 5;
            }

            sizeDataIn = new String(entradaComandoEncryptBuffer[0].obtemBlocoDados(), StandardCharsets.ISO_8859_1).length();

            command.append(String.format("%d",modoCriptografia));
            command.append(String.format("%02d",entradaComandoEncryptBuffer[0].obtemIndiceChave()));
            // The length is sent in bytes as three digits, counting two characters per byte: a
            // 32-character hex block gives "016".
            command.append(String.format("%03d",sizeDataIn/2));
            command.append(new String(entradaComandoEncryptBuffer[0].obtemBlocoDados(),StandardCharsets.ISO_8859_1));

            //Informa Variante
            if (entradaComandoEncryptBuffer[0].obtemVarianteDUKPT()!= null) {
                switch (entradaComandoEncryptBuffer[0].obtemVarianteDUKPT()) {
                    case VARIANTE_DAT2:
                        sizeDataIn = 1000;
                        break;
                    case VARIANTE_DAT3:
                        EncryptBufferVariantDUKPT(1);
                        break;
                    case VARIANTE_DAT4:
                        sizeDataIn = 1000;
                        break;
                    case VARIANTE_DAT5:
                        sizeDataIn = 1000;
                        break;
                    default:
                        EncryptBufferVariantDUKPT(2);
                        break;
                }
            }
        }

        // Any size of 1000 characters or more skips the pinpad and reports PP_INVPARM.
        if (sizeDataIn<1000){
            iSt = ppCompAndroid.PP_EncryptBuffer(command.toString(),vbOutput);
        }else{
            iSt= Retornos.PP_INVPARM.ordinal();
        }

        SaidaComandoEncryptBuffer saida = new SaidaComandoEncryptBuffer();

        if (iSt == 0) {
            // The response text is kept only on success, and onPostExecute reads it only when the
            // mapped status is OK.
            output = new String(vbOutput,0,1024, StandardCharsets.ISO_8859_1);
        }
        return saida;
    }

    @Override
    protected void onPostExecute(SaidaComandoEncryptBuffer saidaComandoEncryptBuffer) {

        saidaComandoEncryptBuffer.informaResultadoOperacao(RetornoPinpad.parseCodigoRetorno(iSt));

        if (RetornoPinpad.parseCodigoRetorno(iSt) == CodigosRetorno.OK) {

            if ((modoCriptografia == 2)||(modoCriptografia == 3)||(modoCriptografia == 5)) {
                // A DUKPT response holds a 20-character KSN, a three-digit byte count at
                // characters 20 to 23, and then the data at two characters per byte: a count of
                // 008 gives characters 23 to 39.
                saidaComandoEncryptBuffer.informaKSN(output.substring(0, 20).getBytes());

                // Len = Response(20:23)
                int iCntDados = Integer.parseInt(output.substring(20, 23));
                saidaComandoEncryptBuffer.informaDadosCriptografados(output.substring(23, 23 + iCntDados*2).getBytes());
            }else{
                saidaComandoEncryptBuffer.informaDadosCriptografados(output.substring(0, 16).getBytes());
            }

            saidaComandoEncryptBuffer.informaResultadoOperacao(RetornoPinpad.parseCodigoRetorno(iSt));
        }

        encryptBufferCallback.comandoEncryptBufferEncerrado(saidaComandoEncryptBuffer);
        super.onPostExecute(saidaComandoEncryptBuffer);
    }

    private native int EncryptBufferVariantDUKPT(int variante);
}
