// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it):
// the caller's on-screen PIN keyboard, handed to the library.
package br.com.talrezo.bibliotecapinpad;

public interface TecladoPINVirtual {
}
