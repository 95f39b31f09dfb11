/*
 * Receives SAML2 responses: the configured AssertionConsumerService decodes the message with a
 * consumer chosen from the path suffix and logs the user in from its single assertion. The result
 * becomes the current authentication context. The relay state is then checked against the
 * request's host, and the client is redirected there with 303. Any failure ends in a 500.
 */
package org.n52.security.authentication.saml2.sp;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.authentication.AuthenticationContext;
import org.n52.security.authentication.AuthenticationContextUtil;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.n52.security.service.config.support.AbstractSecurityServiceServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to ask AssertionConsumerService to consume an assertion in a servlet request (from SOAP, POST, ..)
 */
public class AssertionConsumerServiceServlet
    extends AbstractSecurityServiceServlet {

    private static final Logger LOG = LoggerFactory.getLogger(AssertionConsumerServiceServlet.class);

    private static final long serialVersionUID = 1L;

    private AssertionConsumerService m_assertionConsumerService;

    @Override
    protected void init(ServletConfig servletConfig, ServiceConfig serviceConfig, SecurityConfig secConfig) {

        // If the configured instance is null or of another type, the field stays null, and the
        // check below throws during init instead of on the first request.
        if (serviceConfig.getInstance() instanceof AssertionConsumerService) {
            m_assertionConsumerService = (AssertionConsumerService)serviceConfig.getInstance();
        }

        if (m_assertionConsumerService == null)
            throw new IllegalStateException(
                    "Service is <null>. Please configure service of type <" + AssertionConsumerService.class + ">.");
    }

    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws ServletException, IOException {

        try {
            ConsumptionContext consumptionContext =
                    m_assertionConsumerService.consumeAssertion(servletRequest, servletResponse);
            AuthenticationContext authenticationContext = m_assertionConsumerService.login(consumptionContext);

            AuthenticationContextUtil.setCurrentAuthenticationContext(authenticationContext);

            String relayState = consumptionContext.getRelayState();
            // A relay state that is not a valid URI makes isOnThisHost throw URISyntaxException,
            // which ends in the 500 below just like this exception does.
            if (relayState != null && !isOnThisHost(relayState, servletRequest))
                throw new IllegalStateException("Relay state <" + relayState + "> leads away from this host");

            // 303 makes the client fetch the relay state with GET instead of repeating the POST.
            servletResponse.setStatus(HttpServletResponse.SC_SEE_OTHER);
            servletResponse.setHeader("Location", servletResponse.encodeRedirectURL(relayState));
        }
        catch (Exception e) {
            // Exceptions from decoding, login, the host check and the redirect all get the same
            // generic message; the details go only to the log.
            LOG.error("Could not process assertion", e);
            servletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process assertion");
        }

    }

    /**
     * @return whether a redirect to the relay state stays on the host the request was sent to, i.e. it is a path or
     *         an HTTP(S) URL of that host
     */
    private boolean isOnThisHost(String relayState, HttpServletRequest servletRequest) throws URISyntaxException {
        URI relayUri = new URI(relayState);
        // Without an authority, only relative references pass: "/app/map?x=1" is accepted, while
        // "mailto:a" (it has a scheme) and anything starting with "//" are rejected.
        if (relayUri.getRawAuthority() == null)
            return relayUri.getScheme() == null && !relayState.startsWith("//");
        return (relayUri.getScheme() == null || relayUri.getScheme().matches("(?i)https?"))
                && servletRequest.getServerName().equalsIgnoreCase(relayUri.getHost());
    }

}
