/*
 * Builds the dashboard activation request by combining the base builder with field traits for
 * token, confirmation and theme callbacks, route, serial number, marketplace id and theme
 * download. Each trait is parameterized with this class, so their setters return
 * DashboardActivateRequestBuilder for chaining.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class DashboardActivateRequestBuilder :
    RequestBuilderBase<DashboardActivateRequestBuilder>(),
    TokenCallbackRequestField<DashboardActivateRequestBuilder>,
    RouteRequestField<DashboardActivateRequestBuilder>,
    ConfirmCallbackRequestField<DashboardActivateRequestBuilder>,
    ThemeCallbackRequestField<DashboardActivateRequestBuilder>,
    SerialNumberRequestField<DashboardActivateRequestBuilder>,
    MarketplaceIdRequestField<DashboardActivateRequestBuilder>,
    DownloadThemeRequestField<DashboardActivateRequestBuilder>
