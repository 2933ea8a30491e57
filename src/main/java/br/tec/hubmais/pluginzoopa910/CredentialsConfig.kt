/*
 * A configuration lambda that copies the stored marketplace, seller and access key onto whatever
 * Credentials object the SDK passes to invoke.
 */
package br.tec.hubmais.pluginzoopa910

import com.welvetix.pos.InitializeData

internal class CredentialsConfig(
    val credentials: InitializeData.Credentials
) : (InitializeData.Credentials) -> Unit {
    override fun invoke(
        credentialsOptions: InitializeData.Credentials
    ) {
        credentialsOptions.apply {
            marketplace = credentials.marketplace
            seller = credentials.seller
            accessKey = credentials.accessKey
        }
    }
}
