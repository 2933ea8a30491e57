/*
 * Receives each distinct code read while a scan is open.
 */
package br.tec.upside.tresp_barcode2;

public interface BarcodeListener {
    void onRead(String code);
}
