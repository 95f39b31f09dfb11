package org.n52.security.authentication.saml2.sp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.authentication.AuthenticationContext;
import org.n52.security.authentication.AuthenticationService;
import org.n52.security.authentication.callbacks.CredentialsCallbackHandler;

// TODO restructure package and classes

/**
 * Service to consume SAML2 SSO Assertions (or Responses) in the SP role. 
 */
public class AssertionConsumerService {

    /** {@link AuthenticationService} to login a user map */
    private AuthenticationService m_authenticationService;

    /**
     * Consume the assertion in the servlet request.
     * @param servletRequest request to process.
     * @param servletResponse response to send e.g. SOAP or HTTP messages.
     * @return context with access to message and assertion.
     * @throws AssertionConsumerException if something fails while consuming the assertion.
     */
    // TODO merge servlet request and consumption context
    public ConsumptionContext consumeAssertion(HttpServletRequest servletRequest,
                                               HttpServletResponse servletResponse)
            throws AssertionConsumerException {

        // A path ending in neither /ECP nor /POST throws IllegalStateException here, not
        // AssertionConsumerException.
        AssertionResponseBindingConsumer consumer = getBindingConsumer(servletRequest);

        return consumer.consume(servletRequest, servletResponse);
    }

    /**
     * Log in a user based on the consumed assertion and return the result.
     * @param consumptionCtx context which contains the assertion from the consumption.
     * @return the authentication context - possibly authenticated - for further processing.
     */
    public AuthenticationContext login(ConsumptionContext consumptionCtx) {

        // The credential wraps the single assertion from consumption; the returned context may
        // still be unauthenticated, so callers have to check it.
        return getAuthenticationService().login(new CredentialsCallbackHandler().add(consumptionCtx.getCredential()));
    }

    /**
     * Select a suitable {@link AssertionResponseBindingConsumer} instance based on the servlet path.
     * @param servletRequest servlet request which contains a SOAP or HTTP message.
     * @return the selected binding consumer, e.g. {@link AssertionResponsePOSTBindingConsumer}
     */
    // TODO decouple from servlet spec
    private AssertionResponseBindingConsumer getBindingConsumer(HttpServletRequest servletRequest) {
        // Path info is null when there is no extra path after the servlet mapping, so it counts as
        // empty; e.g. servlet path /sso plus path info /POST gives /sso/POST.
        String path = servletRequest.getServletPath() + emptyIfNull(servletRequest.getPathInfo());

        // Only the suffix decides: /acs/ECP selects SOAP and /acs/POST selects HTTP-POST, while a
        // trailing slash or other letter case matches neither.
        if (path.endsWith("/ECP")) // TODO remove constant binding
            return new AssertionResponseSOAPBindingConsumer();
        else if (path.endsWith("/POST")) // TODO remove constant binding
            return new AssertionResponsePOSTBindingConsumer();
        else
            throw new IllegalStateException("Could not select binding consumer from path info <" + path + ">");
    }

    private String emptyIfNull(String pathInfo) {
        return pathInfo == null ? "" : pathInfo;
    }

    // TODO replace with @Inject
    public void setAuthenticationService(AuthenticationService authenticationService) {
        // Must be set before login is called, which uses it without a check.
        m_authenticationService = authenticationService;
    }

    // TODO replace with @Inject
    public AuthenticationService getAuthenticationService() {
        return m_authenticationService;
    }

}
