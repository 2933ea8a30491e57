// Stand-in for the outside pinpad API br.com.talrezo.bibliotecapinpad (loaded by its caller; no registry serves it):
// the function-level access a pinpad library provides; the API's caller runs these.
package br.com.talrezo.bibliotecapinpad;

import br.com.talrezo.bibliotecapinpad.entradas.*;

public abstract class AcessoFuncoesPinpad {
    public abstract void open(EntradaComandoOpen entrada, EntradaComandoOpen.OpenCallback callback);
    public abstract void getInfo(EntradaComandoGetInfo entrada);
    public abstract void getInfoEx(EntradaComandoGetInfoEx entrada, EntradaComandoGetInfoEx.GetInfoExCallback callback);
    public abstract void close(EntradaComandoClose entrada);
    public abstract void abort();
    public abstract void checkEvent(EntradaComandoCheckEvent entrada, EntradaComandoCheckEvent.CheckEventCallback callback);
    public abstract void chipDirect(EntradaComandoChipDirect entrada, EntradaComandoChipDirect.ChipDirectCallback callback);
    public abstract void encryptBuffer(EntradaComandoEncryptBuffer entrada, EntradaComandoEncryptBuffer.EncryptBufferCallback callback);
    public abstract void getPin(EntradaComandoGetPin entrada, EntradaComandoGetPin.GetPinCallback callback);
    public abstract void removeCard(EntradaComandoRemoveCard entrada, EntradaComandoRemoveCard.RemoveCardCallback callback);
    public abstract void tableLoad(EntradaComandoTableLoad entrada, EntradaComandoTableLoad.TableLoadCallback callback);
    public abstract void getCard(EntradaComandoGetCard entrada, EntradaComandoGetCard.GetCardCallback callback);
    public abstract void goOnChip(EntradaComandoGoOnChip entrada, EntradaComandoGoOnChip.GoOnChipCallback callback);
    public abstract void finishChip(EntradaComandoFinishChip entrada, EntradaComandoFinishChip.FinishChipCallback callback);
    public abstract boolean InformaTecladoPINVirtual(TecladoPINVirtual tecladoPINVirtual);
}
