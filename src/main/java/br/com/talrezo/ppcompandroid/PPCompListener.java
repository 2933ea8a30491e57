package br.com.talrezo.ppcompandroid;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;

/**
 * The library's listener when an outside pinpad API drives it: messages, PIN digits, menus and
 * LEDs go to that API's InterfaceUsuarioPinpad. A menu waits for informaOpcaoSelecionada and
 * answers the 1-based choice, 0 for none (-1 when no one can answer).
 */
public class PPCompListener implements PPCompAndroid.IPPCompListener {

    private static final PPCompListener instance = new PPCompListener();

    private InterfaceUsuarioPinpad interfacePinpad;
    private final Object menuLock = new Object();
    /** The menu choice (1-based, 0 = none), or null while no choice has come in. */
    private Integer opcaoSelecionada;
    /** A choice of 0 given while no menu waits is a cancel of the running call. */
    private volatile boolean cancelado;

    public static PPCompListener getInstance() {
        return instance;
    }

    public void setInterfacePinpad(InterfaceUsuarioPinpad interfacePinpad) {
        this.interfacePinpad = interfacePinpad;
    }

    public void informaOpcaoSelecionada(int opcao) {
        synchronized (menuLock) {
            opcaoSelecionada = opcao;
            if (opcao == 0) cancelado = true;
            menuLock.notifyAll();
        }
    }

    @Override
    public int ledCallback(byte ucBlueLed) {
        if (interfacePinpad != null) interfacePinpad.leds(ucBlueLed);
        return 0;
    }

    @Override
    public int message(String strMessage, PPCompAndroid.MessageType messageType) {
        if (interfacePinpad == null) return 0;
        switch (messageType) {
            case PINStarted:
                cancelado = false;
                interfacePinpad.notificacaoCapturaPin(-1);
                break;
            case PINFinished:
                interfacePinpad.notificacaoCapturaPin(-2);
                break;
            default:
                interfacePinpad.mensagemNotificacao(strMessage);
        }
        return 0;
    }

    @Override
    public int menu(String strTitle, String[] aszOption, int iQtOption) {
        synchronized (menuLock) {
            opcaoSelecionada = null;
            cancelado = false;
            if (interfacePinpad == null) return -1;
            interfacePinpad.menu(strTitle, aszOption);
            while (opcaoSelecionada == null) {
                try {
                    menuLock.wait();
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            cancelado = false;
            return opcaoSelecionada;
        }
    }

    @Override
    public int pindata(String strPIN, int iLen) {
        if (interfacePinpad != null) interfacePinpad.notificacaoCapturaPin(iLen);
        return 0;
    }

    @Override
    public int testCancel() {
        return cancelado ? 1 : 0;
    }
}
