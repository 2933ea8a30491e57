/*
 * Callbacks that let BarcodeEvent drive the open scanner screen.
 */
package br.tec.upside.tresp_barcode2;

public interface BarcodeActionListener {
    void onDestroy();

    void onPause();

    void onRead(String code);

    void setStatusMessage(String message);
}
