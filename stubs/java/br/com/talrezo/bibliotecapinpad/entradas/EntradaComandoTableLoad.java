// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it): the table load's input: the acquirer, the tables' timestamp and the table records.
package br.com.talrezo.bibliotecapinpad.entradas;

import br.com.talrezo.bibliotecapinpad.definicoes.CodigosRetorno;

import java.util.List;

public class EntradaComandoTableLoad {
    private final int indiceAdquirente;
    private final String timestamp;
    private final List<String> registros;

    public EntradaComandoTableLoad(int indiceAdquirente, String timestamp, List<String> registros) {
        this.indiceAdquirente = indiceAdquirente;
        this.timestamp = timestamp;
        this.registros = registros;
    }

    public int obtemIndiceAdquirente() { return indiceAdquirente; }

    public String obtemTimestamp() { return timestamp; }

    public List<String> obtemRegistros() { return registros; }

    public interface TableLoadCallback { void comandoTableLoadEncerrado(CodigosRetorno codigoRetorno); }
}
