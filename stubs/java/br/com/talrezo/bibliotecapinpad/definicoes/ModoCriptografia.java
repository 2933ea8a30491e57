// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it):
// the encryption modes.
package br.com.talrezo.bibliotecapinpad.definicoes;

public enum ModoCriptografia { MK_WK_DES, MK_WK_3DES, DUKPT_DES, DUKPT_3DES }
