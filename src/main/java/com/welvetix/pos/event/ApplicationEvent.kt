/*
 * Lists the screen, terminal, payment, card-reading and PIN-entry events that other code can
 * signal, many as Start and Complete pairs.
 */
package com.welvetix.pos.event

enum class ApplicationEvent {
    LaunchBuiltInScreen,

    LaunchExternalScreen,

    FinishScreen,

    StartActiveTerminal,

    CompleteActiveTerminal,

    StartPaymentProcess,

    CompletePaymentProcess,

    StartContactlessReading,

    CompleteContactlessReading,

    StartCardReading,

    StartCardReadingAgain,

    CompleteCardReading,

    StartPinInput,

    CompletePinInput,

    PinCharacterInserted,

    PinCharacterRemoved,

    PinCleared,

    VerifyDevice,

    ApprovedPleaseSign,

    AuthorisingPleaseWait,

    TryAnotherCard,

    CancelTransaction;

    /**
     * Empty, but it lets extension functions be declared on ApplicationEvent.Companion.
     */
    companion object
}
