/*
 * Factory that creates a new HTTP or websocket client on each call and passes the shared
 * ConfigurationService to it. makeRequestBuilder is inherited from the NetworkService default,
 * which returns a fresh builder.
 */
package com.welvetix.pos.service.network

import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.http.HttpClient
import com.welvetix.pos.service.network.http.InternalHttpClient
import com.welvetix.pos.service.network.websocket.InternalWebsocketClient
import com.welvetix.pos.service.network.websocket.WebsocketClient

class InternalNetworkService(
    val configurationService: ConfigurationService
): NetworkService {
    override fun makeHttpClient(): HttpClient {
        return InternalHttpClient(configurationService)
    }

    override fun makeWebsocketClient(): WebsocketClient {
        return InternalWebsocketClient(configurationService)
    }

}
