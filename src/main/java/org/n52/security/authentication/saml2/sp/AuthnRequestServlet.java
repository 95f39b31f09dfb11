/*
 * Answers login requests by delegating each one to the AuthnRequestBindingSelector that the
 * servlet context's configuration holds under this servlet's name. During init the configured
 * instance is type-checked and kept, and each request then asks the selector for a handler and
 * lets that handler write the response.
 */
package org.n52.security.authentication.saml2.sp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.n52.security.service.config.support.AbstractSecurityServiceServlet;

/**
 * Servlet to answer a login request with an AuthnRequest in the binding that the selector chooses.
 */
public class AuthnRequestServlet
    extends AbstractSecurityServiceServlet {

    private static final long serialVersionUID = 1L;

    private AuthnRequestBindingSelector m_bindingSelector;

    @Override
    protected void init(ServletConfig servletConfig, ServiceConfig serviceConfig, SecurityConfig secConfig) {

        // A null or differently typed instance leaves the field null, which the check below turns
        // into a startup failure.
        if (serviceConfig.getInstance() instanceof AuthnRequestBindingSelector) {
            m_bindingSelector = (AuthnRequestBindingSelector)serviceConfig.getInstance();
        }

        if (m_bindingSelector == null)
            throw new IllegalStateException(
                    "Service is <null>. Please configure service of type <" + AuthnRequestBindingSelector.class + ">.");
    }

    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws ServletException, IOException {

        // The selector is set once in init and only read here, so concurrent requests share it.
        m_bindingSelector.select(servletRequest, servletResponse).handle(servletRequest, servletResponse);
    }

}
