package org.n52.security.service.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The web application's service configurations, by name. It is kept in the servlet context under this class' name.
 */
public class SecurityConfig {

    private final Map<String, ServiceConfig> m_serviceConfigs = new HashMap<String, ServiceConfig>();

    public void addServiceConfig(String name, ServiceConfig serviceConfig) {
        // Adding a second config under the same name replaces the first. An unknown name returns
        // null.
        m_serviceConfigs.put(name, serviceConfig);
    }

    public ServiceConfig getServiceConfig(String name) {
        return m_serviceConfigs.get(name);
    }

}
