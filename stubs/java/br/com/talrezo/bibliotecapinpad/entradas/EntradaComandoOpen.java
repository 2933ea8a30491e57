// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the open command's input.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;

public class EntradaComandoOpen {
    private final InterfaceUsuarioPinpad interfaceUsuarioPinpad;

    public EntradaComandoOpen(InterfaceUsuarioPinpad interfaceUsuarioPinpad) {
        this.interfaceUsuarioPinpad = interfaceUsuarioPinpad;
    }

    public InterfaceUsuarioPinpad obtemInterfaceUsuarioPinpad() { return interfaceUsuarioPinpad; }

    public interface OpenCallback { void comandoOpenEncerrado(CodigosRetorno codigoRetorno); }
}
