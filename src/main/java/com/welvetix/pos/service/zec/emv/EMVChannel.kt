/*
 * Abstract contract for a device connection: implementations report open and alive state, exchange
 * one EMVCommand for another in suspending ask, and shut down through disconnect and close.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.type.Request

public abstract class EMVChannel {
  public var cancellationToken: Request.CancellationToken? = null
  public var table: EMVCommandLookUpTable = EMVCommandLookUpTable()

  public abstract fun isOpen(): Boolean
  public abstract fun isAlive(): Boolean

  public abstract suspend fun ask(command: EMVCommand): EMVCommand

  public abstract fun disconnect()
  public abstract fun close()

  public abstract var superChargeWasSent: Boolean
}
