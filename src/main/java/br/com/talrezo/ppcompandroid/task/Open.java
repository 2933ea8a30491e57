/*
 * Opens the pinpad off the main thread with the listener chosen by the caller. The mapped code
 * goes to the callback given at construction.
 */
package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoOpen;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;

/** Opens the pinpad with the listener given, and answers the open callback. */
public class Open extends AsyncTask<EntradaComandoOpen, Void, Integer> {

    private final EntradaComandoOpen.OpenCallback callback;
    private final PPCompAndroid.IPPCompListener listener;

    public Open(EntradaComandoOpen.OpenCallback callback, PPCompAndroid.IPPCompListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(EntradaComandoOpen... entradas) {
        // The EntradaComandoOpen entries are not read. PPCompDevice.init must have run, or
        // getPPCompAndroid throws IllegalStateException in the background thread.
        return PPCompDevice.getPPCompAndroid().PP_Open(listener);
    }

    @Override
    protected void onPostExecute(Integer ret) {
        callback.comandoOpenEncerrado(RetornoPinpad.parseCodigoRetorno(ret));
    }
}
