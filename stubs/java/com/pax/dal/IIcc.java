// Stand-in for the PAX device API's IIcc (chip card reader): a slot holds a card when the setting pax.icc.card is true.
package com.pax.dal;

public interface IIcc {
    boolean detect(byte slot);

    void close(byte slot);
}
