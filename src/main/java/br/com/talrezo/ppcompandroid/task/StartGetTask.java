package br.com.talrezo.ppcompandroid.task;

import android.content.Context;
import android.os.AsyncTask;

import br.com.talrezo.ppcompandroid.constants.Retornos;
import br.com.talrezo.ppcompandroid.util.LogPPComp;
import br.com.talrezo.ppcompandroid.util.RetornoPinpad;

import java.nio.charset.StandardCharsets;

/**
 * Runs a StartGetCommand in the background: the start call with the input, then get calls until
 * the pinpad gives a final code. PP_NOTIFY texts are shown as they come; the final code and output
 * go to the callback on the main thread.
 */
public class StartGetTask extends AsyncTask<StartGetCommand, String, Integer> {

    private final Object callback;
    private Context context;
    private String input;
    private LogPPComp debug;
    private StartGetCommand command;
    private final byte[] output = new byte[2048];

    public StartGetTask(Object callback) {
        this.callback = callback;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setDebug(LogPPComp debug) {
        this.debug = debug;
    }

    @Override
    protected Integer doInBackground(StartGetCommand... commands) {
        command = commands[0];
        // A missing input is an invalid parameter; the pinpad is not called.
        if (input == null) return Retornos.PP_INVPARM.ordinal();
        int ret = command.start(input);
        log("start", ret);
        if (ret != Retornos.PP_OK.ordinal()) return ret;
        do {
            ret = command.get(output);
            if (ret == Retornos.PP_NOTIFY.ordinal()) publishProgress(text(output));
        } while (ret == Retornos.PP_PROCESSING.ordinal() || ret == Retornos.PP_NOTIFY.ordinal());
        log("get", ret);
        return ret;
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        command.notificacao(messages[0]);
    }

    @Override
    protected void onPostExecute(Integer ret) {
        String data = ret == Retornos.PP_OK.ordinal() ? text(output) : "";
        command.answer(callback, RetornoPinpad.parseCodigoRetorno(ret), data);
    }

    private void log(String call, int ret) {
        if (debug != null) debug.log(command.getClass().getSimpleName() + "." + call, ret, input);
    }

    /** The output up to its first zero byte. */
    private static String text(byte[] buffer) {
        int n = 0;
        while (n < buffer.length && buffer[n] != 0) n++;
        return new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
    }
}
