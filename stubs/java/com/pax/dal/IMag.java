// Stand-in for the PAX device API's IMag (magnetic stripe reader): a card is swiped when the setting pax.mag.swiped is true.
package com.pax.dal;

public interface IMag {
    void open();

    void reset();

    void close();

    boolean isSwiped();
}
