/*
 * Closes the pinpad off the main thread and reports the code, mapped by RetornoPinpad, to the
 * input's callback on the main thread.
 */
package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoClose;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;

/** Closes the pinpad and answers the close callback of the input. */
public class Close extends AsyncTask<EntradaComandoClose, Void, Integer> {

    private EntradaComandoClose.CloseCallback callback;

    @Override
    protected Integer doInBackground(EntradaComandoClose... entradas) {
        // Only the first input is read, and its callback is kept for onPostExecute.
        callback = entradas[0].obtemCallback();
        // PPCompDevice.init must have run first, or this throws IllegalStateException.
        return PPCompDevice.getPPCompAndroid().PP_Close();
    }

    @Override
    protected void onPostExecute(Integer ret) {
        callback.comandoCloseEncerrado(RetornoPinpad.parseCodigoRetorno(ret));
    }
}
