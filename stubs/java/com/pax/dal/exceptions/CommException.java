// Stand-in for the PAX device API's communication exception.
package com.pax.dal.exceptions;

public class CommException extends Exception {
    public CommException(String message, Throwable cause) {
        super(message, cause);
    }
}
