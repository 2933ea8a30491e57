/*
 * Groups the pin pad command types as nested classes under one interface. Most are
 * SimplePinPadCommand subclasses that carry a caller-built string and send it unchanged as
 * ISO-8859-1 bytes. The media-file commands instead extend ABECSCommand with a fixed three-letter
 * code and build their payload from parameter objects. On those ABECS commands each field holds
 * what addParameter or dynamicBinary returns, and Kotlin runs property initializers from top to
 * bottom, so the fields are set up in the order they are declared.
 */
package com.welvetix.pos.terminal

import com.welvetix.pos.terminal.abecs.ABECSCommand
import com.welvetix.pos.terminal.abecs.ABECSDynamicBinaryParameter
import com.welvetix.pos.terminal.abecs.ABECSMediaFileInfoParameter
import com.welvetix.pos.terminal.abecs.ABECSMediaFileNameParameter

interface PinPadCommands {

    /**
     * Each simple command defaults to an empty input, which serializes to a zero-length byte
     * array; characters that ISO-8859-1 cannot represent are replaced by the charset's replacement
     * byte during encoding rather than raising an error.
     */
    class Abort(input: String = "") : SimplePinPadCommand(input)
    class ChangeParameter(input: String = "") : SimplePinPadCommand(input)
    class CheckEvent(input: String = "") : SimplePinPadCommand(input)
    class CheckZoopKey(input: String = "") : SimplePinPadCommand(input)
    class ChipDirect(input: String = "") : SimplePinPadCommand(input)
    class Close(input: String = "") : SimplePinPadCommand(input)
    class DefineWKPAN(input: String = "") : SimplePinPadCommand(input)
    class Display(input: String = "") : SimplePinPadCommand(input)
    class DisplayEx(input: String = "") : SimplePinPadCommand(input)
    class EncryptBuffer(input: String = "") : SimplePinPadCommand(input)
    class FinishChip(input: String = "") : SimplePinPadCommand(input)
    class GenericCommand(input: String = "") : SimplePinPadCommand(input)
    class GetCard(input: String = "") : SimplePinPadCommand(input)
    class GetDUKPT(input: String = "") : SimplePinPadCommand(input)
    class GetECC(input: String = "") : SimplePinPadCommand(input)
    class GetFirmwareVersion(input: String = "") : SimplePinPadCommand(input)
    class GetInformation(input: String = "") : SimplePinPadCommand(input)
    class GetKey(input: String = "") : SimplePinPadCommand(input)
    class GetPIN(input: String = "") : SimplePinPadCommand(input)
    class GetTimeStamp(input: String = "") : SimplePinPadCommand(input)
    class GoOnChip(input: String = "") : SimplePinPadCommand(input)
    class Open(input: String = "") : SimplePinPadCommand(input)
    class RemoveCard(input: String = "") : SimplePinPadCommand(input)
    class ResumeGetCard(input: String = "") : SimplePinPadCommand(input)
    class TableLoadEnd(input: String = "") : SimplePinPadCommand(input)
    class TableLoadInit(input: String = "") : SimplePinPadCommand(input)
    class TableLoadRecord(input: String = "") : SimplePinPadCommand(input)

    class MediaLoadInit : ABECSCommand("MLI") {
        // Declared before FileInfo, so its addParameter call runs first; swapping these two lines
        // swaps that order.
        val FileName: ABECSMediaFileNameParameter = addParameter(ABECSMediaFileNameParameter())
        val FileInfo: ABECSMediaFileInfoParameter = addParameter(ABECSMediaFileInfoParameter())
    }

    class MediaLoadRecord : ABECSCommand("MLR") {
        /**
         * Created through dynamicBinary instead of addParameter, with the unsigned argument 15u.
         */
        val FileDataBlock: ABECSDynamicBinaryParameter = this.dynamicBinary(15u)
    }

    /**
     * Declares no parameters of its own; only the command code MLE is supplied.
     */
    class MediaLoadEnd : ABECSCommand("MLE")

    class MediaDeleteFile : ABECSCommand("DMF") {
        val FileName: ABECSMediaFileNameParameter = addParameter(ABECSMediaFileNameParameter())
    }

    class DisplayFile : ABECSCommand("DSI") {
        val FileName: ABECSMediaFileNameParameter = addParameter(ABECSMediaFileNameParameter())
    }

}
