// Stand-in for the PAX device API's ISys (terminal system settings and information).
package com.pax.dal;

import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;

import java.util.Map;

public interface ISys {
    Map<ETermInfoKey, String> getTermInfo();

    boolean isDebug();

    void enableAutoTime(boolean enabled);

    void enableAutoTimeZone(boolean enabled);

    void setTimeZone(String timeZone);

    void setSettingsNeedPassword(boolean enabled);

    void enableNavigationKey(ENavigationKey key, boolean enabled);
}
