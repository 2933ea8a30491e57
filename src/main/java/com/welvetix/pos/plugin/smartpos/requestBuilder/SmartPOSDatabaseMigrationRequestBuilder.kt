/*
 * Builds a database migration request whose callback yields a Boolean and which carries
 * transaction and closed-shift lists; those two lists are read back through the GETTER companions
 * of their field interfaces.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

class SmartPOSDatabaseMigrationRequestBuilder :
    RequestBuilderBase<SmartPOSDatabaseMigrationRequestBuilder>(),
    RouteRequestField<SmartPOSDatabaseMigrationRequestBuilder>,
    CallbackRequestField<SmartPOSDatabaseMigrationRequestBuilder, Boolean>,
    ListTransactionEntityRequestField<SmartPOSDatabaseMigrationRequestBuilder>,
    ListClosedShiftsEntityRequestField<SmartPOSDatabaseMigrationRequestBuilder>
