/*
 * Logging levels: severities None through Critical, then Log, Debug, Trace and Metric.
 */
package com.welvetix.pos.type

enum class LogLevel {
    None,
    Information,
    Warning,
    Error,
    Critical,

    Log,
    Debug,
    Trace,
    Metric
}
