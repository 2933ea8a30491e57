/*
 * Holds the confirmation passed to the confirm callback: the owner's name, marketplace, seller and
 * terminal credentials with an access key, and a configuration command.
 */
package com.welvetix.pos.plugin

data class DashboardConfirmationResponse(
    val owner: Owner,
    val credentials: Credentials,
    val command: Command
) {

    data class Owner(
        val name: String,
    )

    data class Credentials(
        val marketplace: String,
        val seller: String,
        val terminal: String,
        val accessKey: String,
    )

    data class Command(
        val configuration: String
    )
}
