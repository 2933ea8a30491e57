// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the encryption of a data block.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

import br.com.talrezo.bibliotecapinpad.definicoes.ModoCriptografia;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoEncryptBuffer;

public class EntradaComandoEncryptBuffer {
    public enum VarianteDUKPT { VARIANTE_DAT1, VARIANTE_DAT2, VARIANTE_DAT3, VARIANTE_DAT4, VARIANTE_DAT5 }

    private final ModoCriptografia modoCriptografia;
    private final int indiceChave;
    private final byte[] workingKey;
    private final byte[] blocoDados;
    private final boolean modoBlocoCBC;
    private final VarianteDUKPT varianteDUKPT;

    public EntradaComandoEncryptBuffer(ModoCriptografia modoCriptografia, int indiceChave, byte[] workingKey,
            byte[] blocoDados, boolean modoBlocoCBC, VarianteDUKPT varianteDUKPT) {
        this.modoCriptografia = modoCriptografia;
        this.indiceChave = indiceChave;
        this.workingKey = workingKey;
        this.blocoDados = blocoDados;
        this.modoBlocoCBC = modoBlocoCBC;
        this.varianteDUKPT = varianteDUKPT;
    }

    public ModoCriptografia obtemModoCriptografia() { return modoCriptografia; }

    public int obtemIndiceChave() { return indiceChave; }

    public byte[] obtemWorkingKey() { return workingKey; }

    public byte[] obtemBlocoDados() { return blocoDados; }

    public boolean modoBlocoCBC() { return modoBlocoCBC; }

    public VarianteDUKPT obtemVarianteDUKPT() { return varianteDUKPT; }

    public interface EncryptBufferCallback { void comandoEncryptBufferEncerrado(SaidaComandoEncryptBuffer saida); }
}
