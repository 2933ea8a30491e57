package br.com.talrezo.ppcompandroid.util;

import br.com.talrezo.ppcompandroid.PPCompDevice;

import com.pax.dal.IDAL;
import com.pax.neptunelite.api.NeptuneLiteUser;

/** The terminal's device access, for the context the library was built with. */
public class GetObj {
    public static IDAL getDal() {
        return NeptuneLiteUser.getInstance().getDal(PPCompDevice.getContext());
    }
}
