package org.n52.security.service.config;

/**
 * The service object configured for one servlet.
 */
public class ServiceConfig {

    /**
     * Untyped; each servlet checks for or casts to the type it expects.
     */
    private final Object m_instance;

    public ServiceConfig(Object instance) {
        m_instance = instance;
    }

    public Object getInstance() {
        return m_instance;
    }

}
