/*
 * Supplies a fixed set of credentials to callbacks: callers collect credentials with the chainable
 * add, then AuthenticationService.login passes a CredentialsCallback to handle, which appends all
 * of them to it.
 */
package org.n52.security.authentication.callbacks;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.n52.security.authentication.Credential;

/**
 * Hands the added credentials to a {@link CredentialsCallback}.
 */
public class CredentialsCallbackHandler
    implements CallbackHandler {

    private final List<Credential> m_credentials = new ArrayList<Credential>();

    public CredentialsCallbackHandler add(Credential credential) {
        m_credentials.add(credential);
        return this;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback: callbacks) {
            // Any callback that is not a CredentialsCallback aborts the whole call, and callbacks
            // earlier in the array have already been filled by then.
            if ( !(callback instanceof CredentialsCallback))
                throw new UnsupportedCallbackException(callback);
            ((CredentialsCallback)callback).getCredentials().addAll(m_credentials);
        }
    }

}
