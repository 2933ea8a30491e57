// Stand-in for the native library's EncryptBufferVariantDUKPT behind the EncryptBuffer task's native method (a
// device library that cannot be had here): a Robolectric shadow, registered in src/test/resources/robolectric.properties,
// (keeping the AsyncTask shadow it extends) that sets on the pinpad stand-in the DUKPT key variant of the next encryption.
package ppcomp.standin;

import br.com.talrezo.bibliotecapinpad.entradas.EntradaComandoEncryptBuffer;
import br.com.talrezo.bibliotecapinpad.saidas.SaidaComandoEncryptBuffer;
import br.com.talrezo.ppcompandroid.task.EncryptBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(value = EncryptBuffer.class, isInAndroidSdk = false)
public class ShadowEncryptBuffer
        extends ShadowPausedAsyncTask<EntradaComandoEncryptBuffer, Void, SaidaComandoEncryptBuffer> {

    @Implementation
    protected int EncryptBufferVariantDUKPT(int variante) {
        return ShadowPPCompAndroid.pinpad.variant(variante);
    }
}
