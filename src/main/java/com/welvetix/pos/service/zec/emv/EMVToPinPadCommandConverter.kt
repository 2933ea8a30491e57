/*
 * Turns EMV command objects into pin pad commands for the terminal layer. It matches each
 * command's concrete type under EMVCommands.Shared and wraps that command's toString() text in the
 * corresponding PinPadCommands type, so the wire text comes entirely from each command's
 * toString().
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadCommands

class EMVToPinPadCommandConverter {
    fun convert(command: EMVCommand): PinPadCommand? {
        // The when takes the first matching branch. Any command whose type is not listed yields
        // null, so callers must handle a null result instead of a pin pad command.
        return when (command) {
            is EMVCommands.Shared.OPN -> PinPadCommands.Open(command.toString())
            is EMVCommands.Shared.CLO -> PinPadCommands.Close(command.toString())
            is EMVCommands.Shared.GIN -> PinPadCommands.GetInformation(command.toString())
            is EMVCommands.Shared.CKE -> PinPadCommands.CheckEvent(command.toString())
            is EMVCommands.Shared.DSA -> PinPadCommands.Display(command.toString())
            is EMVCommands.Shared.DSP -> PinPadCommands.DisplayEx(command.toString())
            is EMVCommands.Shared.GPN -> PinPadCommands.GetPIN(command.toString())
            is EMVCommands.Shared.GTK -> PinPadCommands.GetKey(command.toString())
            is EMVCommands.Shared.GTS -> PinPadCommands.GetTimeStamp(command.toString())
            is EMVCommands.Shared.TLI -> PinPadCommands.TableLoadInit(command.toString())
            is EMVCommands.Shared.TLR -> PinPadCommands.TableLoadRecord(command.toString())
            is EMVCommands.Shared.TLX -> PinPadCommands.TableLoadRecord(command.toString())
            is EMVCommands.Shared.TLE -> PinPadCommands.TableLoadEnd(command.toString())
            is EMVCommands.Shared.GCR -> PinPadCommands.GetCard(command.toString())
            is EMVCommands.Shared.FNC -> PinPadCommands.FinishChip(command.toString())
            is EMVCommands.Shared.GOC -> PinPadCommands.GoOnChip(command.toString())
            is EMVCommands.Shared.RMC -> PinPadCommands.RemoveCard(command.toString())
            is EMVCommands.Shared.DWK -> PinPadCommands.DefineWKPAN(command.toString())
            is EMVCommands.Shared.GDU -> PinPadCommands.GetDUKPT(command.toString())
            is EMVCommands.Shared.ECC -> PinPadCommands.GetECC(command.toString())
            else -> null
        }
    }
}
