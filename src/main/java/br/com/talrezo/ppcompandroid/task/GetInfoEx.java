/*
 * Asks the pinpad for one acquirer's information off the main thread. The mapped code and the text
 * go to the callback given to the constructor.
 */
package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfoEx;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;

/** Reads the pinpad's information about one acquirer network (id = its two-digit index). */
public class GetInfoEx extends AsyncTask<EntradaComandoGetInfoEx, Void, Integer> {

    private final EntradaComandoGetInfoEx.GetInfoExCallback callback;
    private final byte[] output = new byte[1024];

    public GetInfoEx(EntradaComandoGetInfoEx.GetInfoExCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(EntradaComandoGetInfoEx... entradas) {
        // An index of 5 becomes "05", while an index above 99 gives three digits.
        String id = String.format("%02d", entradas[0].obtemIndiceAdquirente());
        return PPCompDevice.getPPCompAndroid().PP_GetInfo(id, output);
    }

    @Override
    protected void onPostExecute(Integer ret) {
        // The whole 1024-byte buffer is read up to its first zero byte, where GetInfo stops at 100
        // bytes. Any nonzero code gives an empty string.
        callback.comandoGetInfoExEncerrado(RetornoPinpad.parseCodigoRetorno(ret), ret == 0 ? GetInfo.info(output, output.length) : "");
    }
}
