/*
 * Turns a Kotlin class reference into a fresh instance of the matching EMV command by testing it
 * against a fixed list of command classes one by one. Each branch calls that class's no-argument
 * constructor directly, so only the classes listed here can be produced. A null reference or any
 * unlisted class yields null. Each call builds a new object, so callers never share one command
 * instance.
 */
package com.welvetix.pos.service.zec.emv

import kotlin.reflect.KClass

/**
 * Returns a new command for an exact class match, or null when there is nothing to build, so
 * callers must handle the null result.
 */
fun instanceEmvCommand(klass: KClass<*>?): EMVCommand? {
    // A null class short-circuits to null before the lookup, so the branches below only ever see a
    // real class reference.
    if (klass == null) return null

    // Branches compare the class objects for equality, so only the exact class matches. A subclass
    // of a listed command falls through to null.
    return when (klass) {
        // V1 and V4 each have their own PIX class, so the nesting chooses which one is built. The
        // same holds for the V20 and V22 CHR classes.
        EMVCommands.V1.PIX::class -> EMVCommands.V1.PIX()
        EMVCommands.V4.PIX::class -> EMVCommands.V4.PIX()
        EMVCommands.V20.CHR::class -> EMVCommands.V20.CHR()
        EMVCommands.V21.SCR::class -> EMVCommands.V21.SCR()
        EMVCommands.V22.CHR::class -> EMVCommands.V22.CHR()
        EMVCommands.Shared.OPN::class -> EMVCommands.Shared.OPN()
        EMVCommands.Shared.DWK::class -> EMVCommands.Shared.DWK()
        EMVCommands.Shared.CKE::class -> EMVCommands.Shared.CKE()
        EMVCommands.Shared.CLO::class -> EMVCommands.Shared.CLO()
        EMVCommands.Shared.CPS::class -> EMVCommands.Shared.CPS()
        EMVCommands.Shared.DSA::class -> EMVCommands.Shared.DSA()
        EMVCommands.Shared.DSP::class -> EMVCommands.Shared.DSP()
        EMVCommands.Shared.END::class -> EMVCommands.Shared.END()
        EMVCommands.Shared.GIN::class -> EMVCommands.Shared.GIN()
        EMVCommands.Shared.GPN::class -> EMVCommands.Shared.GPN()
        EMVCommands.Shared.GTK::class -> EMVCommands.Shared.GTK()
        EMVCommands.Shared.GTS::class -> EMVCommands.Shared.GTS()
        EMVCommands.Shared.RMC::class -> EMVCommands.Shared.RMC()
        EMVCommands.Shared.TLI::class -> EMVCommands.Shared.TLI()
        EMVCommands.Shared.TLR::class -> EMVCommands.Shared.TLR()
        EMVCommands.Shared.TLE::class -> EMVCommands.Shared.TLE()
        EMVCommands.Shared.TLX::class -> EMVCommands.Shared.TLX()
        EMVCommands.Shared.VOL::class -> EMVCommands.Shared.VOL()
        EMVCommands.Shared.VOI::class -> EMVCommands.Shared.VOI()
        EMVCommands.Shared.VTF::class -> EMVCommands.Shared.VTF()
        EMVCommands.Shared.VTS::class -> EMVCommands.Shared.VTS()
        EMVCommands.Shared.VTL::class -> EMVCommands.Shared.VTL()
        EMVCommands.Shared.TKN::class -> EMVCommands.Shared.TKN()
        EMVCommands.Shared.LGN::class -> EMVCommands.Shared.LGN()
        EMVCommands.Shared.DSB::class -> EMVCommands.Shared.DSB()
        EMVCommands.Shared.QRC::class -> EMVCommands.Shared.QRC()
        EMVCommands.Shared.VIX::class -> EMVCommands.Shared.VIX()
        EMVCommands.Shared.ECC::class -> EMVCommands.Shared.ECC()
        EMVCommands.Shared.FNC::class -> EMVCommands.Shared.FNC()
        EMVCommands.Shared.GCR::class -> EMVCommands.Shared.GCR()
        EMVCommands.Shared.GOC::class -> EMVCommands.Shared.GOC()
        EMVCommands.Shared.LOP::class -> EMVCommands.Shared.LOP()
        EMVCommands.Shared.CPF::class -> EMVCommands.Shared.CPF()
        EMVCommands.Shared.REP::class -> EMVCommands.Shared.REP()
        EMVCommands.Shared.GDU::class -> EMVCommands.Shared.GDU()
        EMVCommands.Shared.FPS::class -> EMVCommands.Shared.FPS()
        EMVCommands.Shared.FPF::class -> EMVCommands.Shared.FPF()
        EMVCommands.Shared.CSR::class -> EMVCommands.Shared.CSR()
        EMVCommands.Shared.SMS::class -> EMVCommands.Shared.SMS()
        EMVCommands.Shared.ECL::class -> EMVCommands.Shared.ECL()
        // A new command type must get a branch here, or this lookup returns null for it.
        EMVCommands.Shared.PPComp_Status::class -> EMVCommands.Shared.PPComp_Status()
        else -> null
    }
}
