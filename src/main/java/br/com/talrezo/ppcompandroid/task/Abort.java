package br.com.talrezo.ppcompandroid.task;

import android.os.AsyncTask;
import android.util.Log;

import br.com.talrezo.ppcompandroid.PPCompDevice;

/** Aborts the running pinpad command; the outside API's abort has no callback, so the result is logged. */
public class Abort extends AsyncTask<Void, Void, Integer> {

    @Override
    protected Integer doInBackground(Void... voids) {
        return PPCompDevice.getPPCompAndroid().PP_Abort();
    }

    @Override
    protected void onPostExecute(Integer ret) {
        Log.d("Abort", "PP_Abort returned " + ret);
    }
}
