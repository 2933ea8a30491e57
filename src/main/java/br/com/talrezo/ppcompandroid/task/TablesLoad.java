package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoTableLoad;
import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;

/**
 * Loads the acquirer's tables: init with the two-digit acquirer index and the 10-digit
 * timestamp, one record call per table record ("01" and the record), then end. The first failing
 * call ends the load with its code.
 */
public class TablesLoad extends AsyncTask<EntradaComandoTableLoad, Void, Integer> {

    private final EntradaComandoTableLoad.TableLoadCallback callback;

    public TablesLoad(EntradaComandoTableLoad.TableLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(EntradaComandoTableLoad... entradas) {
        PPCompAndroid pp = PPCompDevice.getPPCompAndroid();
        EntradaComandoTableLoad entrada = entradas[0];
        int ret = pp.PP_TableLoadInit(String.format("%02d%s", entrada.obtemIndiceAdquirente(), entrada.obtemTimestamp()));
        for (int i = 0; ret == 0 && i < entrada.obtemRegistros().size(); i++) {
            ret = pp.PP_TableLoadRec("01" + entrada.obtemRegistros().get(i));
        }
        return ret == 0 ? pp.PP_TableLoadEnd() : ret;
    }

    @Override
    protected void onPostExecute(Integer ret) {
        callback.comandoTableLoadEncerrado(RetornoPinpad.parseCodigoRetorno(ret));
    }
}
