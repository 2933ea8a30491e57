package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoGetInfo;
import br.com.talrezo.ppcompandroid.PPCompDevice;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;

import java.nio.charset.StandardCharsets;

/** Reads the pinpad's general information (id 00: maker, model, versions, serial number). */
public class GetInfo extends AsyncTask<EntradaComandoGetInfo, Void, Integer> {

    private EntradaComandoGetInfo.GetInfoCallback callback;
    private final byte[] output = new byte[1024];

    @Override
    protected Integer doInBackground(EntradaComandoGetInfo... entradas) {
        callback = entradas[0].obtemCallback();
        return PPCompDevice.getPPCompAndroid().PP_GetInfo("00", output);
    }

    @Override
    protected void onPostExecute(Integer ret) {
        callback.comandoGetInfoEncerrado(RetornoPinpad.parseCodigoRetorno(ret), ret == 0 ? info(output, 100) : "");
    }

    /** The first length bytes of the output, or up to its first zero byte. */
    static String info(byte[] output, int length) {
        int n = 0;
        while (n < Math.min(length, output.length) && output[n] != 0) n++;
        return new String(output, 0, n, StandardCharsets.ISO_8859_1);
    }
}
