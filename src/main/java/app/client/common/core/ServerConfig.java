/*
 * Supplies the default server type for new settings and turns any server type into a base URL read
 * from the tcms.server system property.
 */
package app.client.common.core;

import com.obtalor.tcms.tcms.datas.SettingData;

/**
 * Server types and their base URLs. Every type points at the backend on this machine; the system
 * property tcms.server (for example http://127.0.0.1:18080) sets its address.
 */
public class ServerConfig {
    /** Server type of a new SettingData. */
    public static final int SERVER_TYPE = SettingData.COMMON_SERVER;

    public static final String DEFAULT_SERVER = "http://127.0.0.1:18080";

    /** Base URL for DEV_SERVER1, DEV_SERVER2 and COMMON_SERVER alike. */
    public static String getBaseUrl(int serverType) {
        // The property is read on every call, so changing it at runtime affects the next URL built
        // from it.
        return System.getProperty("tcms.server", DEFAULT_SERVER);
    }
}
