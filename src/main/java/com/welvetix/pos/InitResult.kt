package com.welvetix.pos

/**
 * This class is the result for the [Zoop.initialize] function
 * that indicates whether the initialization was successful or not
 */
enum class InitResult {
    /**
     * Indicates that the Zoop instance has been successfully initialized
     */
    SUCCESS,

    /**
     * Indicates that the Zoop initialization has failed.
     */
    FAIL
}
