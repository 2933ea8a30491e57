/*
 * Bridges a pinpad direct-access channel to the native PPCompAndroid layer. enviaComando
 * classifies each incoming buffer with PP_CheckSerialization and queues a one-byte reply (NAK, EOT
 * or ACK) in responseList; for an accepted buffer it also calls setNewCommand on the
 * TaskDirectCommand, whose worker thread the constructor starts. ComandoDiretoEncerrado, the
 * callback handed to that task, queues either the response bytes or a negative error code.
 * recebeResposta polls the same queue until something arrives or the timeout passes. responseList
 * is shared between threads, and every access to it synchronizes on the list.
 */
package br.com.talrezo.ppcompandroid;

import br.com.talrezo.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.ppcompandroid.task.TaskDirectCommand;

import java.util.ArrayList;

/**
 * tratamento de iteração de acesso direto ao pinpad (PPCompAndroid) e os programas de usuário
 */
public class DeviceSerial extends AcessoDiretoPinpad implements TaskDirectCommand.DirectCommandCallback {
    private static final String TAG = "DeviceSerial";
    private PPCompAndroid ppCompAndroid;

    /**
     * ACK, NAK and EOT are the values matched against PP_CheckSerialization results and queued as
     * one-byte replies.
     */
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int EOT = 0x04;
    private static final int CAN = 0x18;
    private static final int SYN = 0x16;
    private static final int ETB = 0x17;

    private TaskDirectCommand directCommand;
    /**
     * FIFO of pending replies, in the order the host will read them; guarded by synchronizing on
     * the list itself.
     */
    private ArrayList<Data> responseList = new ArrayList<>();

    /**
     * One queued reply: a negative errorCode marks a serialization error and carries null data,
     * otherwise data holds the bytes to hand back.
     */
    class Data {
        int errorCode;
        byte[] data;

        public Data(int errorCode, byte[] data) {
            this.errorCode = errorCode;
            this.data = data;
        }

    }


    /**
     * The listener and PAX device singletons are wired to the user interface, and the PIN timeout
     * is set from the serial timeout configuration, all before the worker thread starts.
     */
    public DeviceSerial(InterfaceUsuarioPinpad interfaceUsuarioPinpad) {
        super(interfaceUsuarioPinpad);
        PPCompListener.getInstance().setInterfacePinpad(interfaceUsuarioPinpad);
        PPCompPAXDev.getInstance().setPPCompListener(PPCompListener.getInstance());
        ppCompAndroid = PPCompDevice.getPPCompAndroid();
        directCommand = new TaskDirectCommand(this);
        int intervaloCallback = BCConfig.pedSerialTimeout(PPCompDevice.getContext());
        PPCompPAXDev.getInstance().setPinTOmilisec(intervaloCallback);
        new Thread(directCommand, "ProccessCommand").start();
    }

    @Override
    public int enviaComando(byte[] buffer, int numBytes) {
        // Only the sign of numBytes is checked; the whole buffer array is what
        // PP_CheckSerialization receives.
        if (numBytes < 0) throw new IllegalArgumentException("Buffer de tamanho negativo!");

        // A buffer starting with NAK gets no queued reply and returns 0.
        if (buffer[0] == NAK) return 0;

        int result = ppCompAndroid.PP_CheckSerialization(buffer);
        switch (result) {
            case NAK:
                synchronized (responseList) {
                    byte[] bytes = {NAK};
                    responseList.add(new Data(0, bytes));
                }
                return 0;

            // The abort cancels PIN entry, reports option 0 to the listener and aborts the native
            // serialized command before EOT is queued, so the reader sees EOT only after the
            // cancellation has been issued.
            case EOT:
                //cancelar rotinas no PPCompAndroid e teclado
                PPCompPAXDev.getInstance().iCancelPIN();
                PPCompListener.getInstance().informaOpcaoSelecionada(0);
                ppCompAndroid.PP_AbortSerializedCmd();
                synchronized (responseList) {
                    byte[] bytes = {EOT};
                    responseList.add(new Data(0, bytes));
                }
                return 0;

            // Any other result counts as accepted; ACK is queued before setNewCommand, so it
            // always precedes the command's own response in the queue.
            default:
                synchronized (responseList) {
                    byte[] bytes = {ACK};
                    responseList.add(new Data(0, bytes));
                }
                directCommand.setNewCommand();
                return 0;
        }
    }

    @Override
    public int recebeResposta(byte[] buffer, long timeout) {
        // The loop re-checks the queue with no sleep and returns 0 if nothing arrives within
        // timeout milliseconds. Example: with ACK and a 10-byte response both queued, it returns
        // 11 with ACK in buffer[0].
        int respLen = 0;
        Data pacote;
        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) <= timeout) {
            synchronized (responseList) {
                if (!responseList.isEmpty()) {
                    // Drains every queued reply back to back into buffer, which must hold their
                    // total length. An error reply first in the queue returns at once and leaves
                    // later replies queued; after other replies it stays queued for the next call.
                    while (!responseList.isEmpty()) {
                        if (respLen > 0 && responseList.get(0).errorCode < 0) break;
                        pacote = responseList.remove(0);
                        if (pacote.errorCode < 0) {
                            return pacote.errorCode;
                        }

                        System.arraycopy(pacote.data, 0, buffer, respLen, pacote.data.length);
                        respLen += pacote.data.length;
                    }
                    // The outer loop stops after the first non-empty drain instead of waiting for
                    // more replies.
                    break;
                }
            }
        }

        return respLen;
    }

    @Override
    public boolean InformaTecladoPINVirtual(TecladoPINVirtual tecladoPINVirtual) {
        return PPCompPAXDev.getInstance().informaTecladoPINVirtual(tecladoPINVirtual);
    }

    @Override
    public void ComandoDiretoEncerrado(byte[] buffer, int len, int errorCode) {
        synchronized (responseList) {

            //indicar erro de serialização
            if(errorCode < 0){
                responseList.add(new Data(errorCode, null));
                return;
            }

            byte[] bytes = new byte[len];
            System.arraycopy(buffer, 0, bytes, 0, len);
            responseList.add(new Data(0, bytes));
        }
    }
}
