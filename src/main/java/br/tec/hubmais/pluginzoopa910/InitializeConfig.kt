/*
 * A configuration lambda for InitializeData that applies the stored credentials through
 * CredentialsConfig, and changes nothing when none were given.
 */
package br.tec.hubmais.pluginzoopa910

import com.welvetix.pos.InitializeData

internal class InitializeConfig(
    val credentials: InitializeData.Credentials? = null
) : (InitializeData) -> Unit {
    override fun invoke(initializeData: InitializeData) {
        if (credentials != null) {
            initializeData.credentials(CredentialsConfig(credentials))
        }
    }
}
