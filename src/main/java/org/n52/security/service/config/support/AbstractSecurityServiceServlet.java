/*
 * Base for servlets whose service object lives in the servlet context's SecurityConfig. init
 * fetches that SecurityConfig, looks up the entry keyed by this servlet's name and hands it to the
 * subclass's own init.
 */
package org.n52.security.service.config.support;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;

/**
 * Servlet whose service is configured in the {@link SecurityConfig} of the servlet context, under the servlet's name.
 */
public abstract class AbstractSecurityServiceServlet
    extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        // This runs first so that the servlet config is stored before subclasses use it.
        super.init(servletConfig);
        SecurityConfig secConfig =
                (SecurityConfig)servletConfig.getServletContext().getAttribute(SecurityConfig.class.getName());
        if (secConfig == null)
            throw new ServletException("No <" + SecurityConfig.class.getName() + "> in the servlet context");

        // A servlet name with no entry passes a null ServiceConfig, which subclasses must handle.
        init(servletConfig, secConfig.getServiceConfig(servletConfig.getServletName()), secConfig);
    }

    protected abstract void init(ServletConfig servletConfig, ServiceConfig serviceConfig, SecurityConfig secConfig);

}
