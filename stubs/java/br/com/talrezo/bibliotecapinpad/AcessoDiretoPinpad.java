// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it):
// direct (serialized) access: the caller sends pinpad frames and reads the answers.
package br.com.talrezo.bibliotecapinpad;

public abstract class AcessoDiretoPinpad {
    protected final InterfaceUsuarioPinpad interfaceUsuarioPinpad;

    public AcessoDiretoPinpad(InterfaceUsuarioPinpad interfaceUsuarioPinpad) {
        this.interfaceUsuarioPinpad = interfaceUsuarioPinpad;
    }

    public abstract int enviaComando(byte[] buffer, int tamanho);
    public abstract int recebeResposta(byte[] buffer, long timeout);
    public abstract boolean InformaTecladoPINVirtual(TecladoPINVirtual tecladoPINVirtual);
}
