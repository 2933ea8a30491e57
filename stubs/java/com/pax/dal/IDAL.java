// Stand-in for the PAX device API's IDAL (terminal device access; no registry serves it): the devices the callers reach.
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();

    IIcc getIcc();

    IMag getMag();

    ISys getSys();

    IDalCommManager getCommManager();
}
