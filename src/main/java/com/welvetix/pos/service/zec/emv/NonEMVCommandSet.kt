/*
 * Groups command classes into fixed sets that other code tests a command's class against.
 * multiSellerCommandSet lists exactly the six types handled in MultiSellerAssistant.run. LOP is in
 * both knownCommandSet and multiSellerCommandSet, so one class can match more than one set.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.CPF
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.CPS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.CSR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.DSA
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.DSB
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.DSP
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.ECC
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.ECL
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.END
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.FPF
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.FPS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.GCR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.GTS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.LOP
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.RMC
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.SMS
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLI
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLR
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.TLX
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VOL
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTF
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTL
import com.welvetix.pos.service.zec.emv.EMVCommands.Shared.VTS
import kotlin.reflect.KClass

/**
 * Elements are KClass values, so a membership test compares a command's exact runtime class. A
 * subclass of a listed type is not a member.
 */
val messageCommandSet: Set<KClass<*>> = setOf(
    DSA::class,
    DSP::class,
    DSB::class
)

val knownCommandSet: Set<KClass<*>> = setOf(
    CPS::class,
    CPF::class,
    VTS::class,
    VTF::class,
    LOP::class,
    END::class,
    ECC::class,
    VTL::class,
    CSR::class,
    SMS::class,
    ECL::class,
)

val superChargeCommandSet: Set<KClass<*>> = setOf(
    FPS::class,
    FPF::class
)

val unexpectedSuperChargeCommandSet: Set<KClass<*>> = setOf(
    RMC::class,
)

/**
 * This must stay in step with the when branches in MultiSellerAssistant.run. A class listed here
 * but not handled there is returned unchanged by run.
 */
val multiSellerCommandSet: Set<KClass<*>> = setOf(
    GCR::class,
    LOP::class,
    GTS::class,
    TLI::class,
    TLR::class,
    TLX::class,
)

/**
 * SCR versions 21, 23, 24 and 25 also appear in firstSuperchargeCommandSet, so a command can
 * belong to both.
 */
val firstCommandSet: Set<KClass<*>> = setOf(
    EMVCommands.V1.PIX::class,
    EMVCommands.V4.PIX::class,
    EMVCommands.V5.PIX::class,
    EMVCommands.V6.PIX::class,
    EMVCommands.V20.CHR::class,
    EMVCommands.V21.SCR::class,
    EMVCommands.V22.CHR::class,
    EMVCommands.V23.SCR::class,
    EMVCommands.V24.SCR::class,
    EMVCommands.V25.SCR::class,
    VOL::class,
)

/**
 * This is a subset of firstCommandSet holding only its SCR entries. The PIX, CHR and VOL classes
 * are in firstCommandSet but not here.
 */
val firstSuperchargeCommandSet: Set<KClass<*>> = setOf(
    EMVCommands.V21.SCR::class,
    EMVCommands.V23.SCR::class,
    EMVCommands.V24.SCR::class,
    EMVCommands.V25.SCR::class,
)
