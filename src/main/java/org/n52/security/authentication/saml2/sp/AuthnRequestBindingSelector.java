package org.n52.security.authentication.saml2.sp;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Selects the first of its {@link AuthnRequestBindingHandler}s that can handle a request.
 */
public class AuthnRequestBindingSelector {

    private final List<AuthnRequestBindingHandler> m_handlers;

    /**
     * @param handlers in order of preference; the last should handle any request
     */
    public AuthnRequestBindingSelector(AuthnRequestBindingHandler... handlers) {
        // Keeps the caller's order. Selection takes the first match, so a catch-all such as the
        // POST handler must come last.
        m_handlers = Arrays.asList(handlers);
    }

    public AuthnRequestBindingHandler select(HttpServletRequest request, HttpServletResponse response) {
        for (AuthnRequestBindingHandler handler: m_handlers) {
            if (handler.canHandle(request, response))
                return handler;
        }
        // Reached only when no handler accepts, e.g. with an empty list or with no catch-all at
        // the end.
        throw new IllegalStateException("No AuthnRequest binding handler for the request");
    }

}
