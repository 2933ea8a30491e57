/*
 * Runs PP_ExecSerialization on a dedicated thread each time a caller signals it, and hands the
 * result to a callback. run() loops forever under the object's monitor. It waits for setNewCommand
 * to raise a flag, calls the pinpad with a 2000-byte buffer, then reports the buffer, the return
 * value and an error code.
 */
package br.com.talrezo.ppcompandroid.task;

import br.com.talrezo.ppcompandroid.PPCompAndroid;
import br.com.talrezo.ppcompandroid.PPCompDevice;

/**
 * Classe que executa o comando DirectCommand
 */

public class TaskDirectCommand implements Runnable {

    private static final  String TAG = "TaskDirectCommand";
    private DirectCommandCallback commandCallback;
    private PPCompAndroid ppCompAndroid;
    private byte[] output = null;
    private Boolean newCommand = false;
    private volatile Boolean waitingForCommands = false;

    public TaskDirectCommand(DirectCommandCallback commandCallback) {
        this.commandCallback = commandCallback;
        this.ppCompAndroid = PPCompDevice.getPPCompAndroid();
        this.waitingForCommands =false;
    }

    /**
     * Spins in 10 ms steps until run() has entered its first wait(). A request made while no one
     * waits stays in newCommand, which run() checks before it waits.
     */
    public void setNewCommand() {
        while (waitingForCommands == false){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        synchronized(this)
        {
            newCommand = true;
            notify();
        }
    }

    @Override
    public void run() {

        output = new byte[2000];

        while (true) {

            synchronized (this) {

                try {
                    waitingForCommands =true;
                    while (!newCommand) wait();
                    newCommand = false;
                } catch (InterruptedException e) {
                }

                Integer valor = ppCompAndroid.PP_ExecSerialization(output);

                // A negative result passes null as the buffer to the callback; a new buffer is
                // made afterwards for the next request.
                if (valor < 0) {
                    output = null;
                }

                onPostExecute(valor);
                if (output == null) output = new byte[2000];
            }
        }
    }

    protected void onPostExecute(Integer saida) {

        // The error code is 0 for any non-negative result and the result itself otherwise, so -3
        // gives -3.
        commandCallback.ComandoDiretoEncerrado(output, saida, saida >= 0 ? 0 : saida);
    }

    public interface DirectCommandCallback {
        void ComandoDiretoEncerrado(byte[] value ,int result, int codigoRetorno );
    }
}
