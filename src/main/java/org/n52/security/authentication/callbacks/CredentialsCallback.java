package org.n52.security.authentication.callbacks;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;

import org.n52.security.authentication.Credential;

/**
 * Callback to ask a {@link CredentialsCallbackHandler} for the user's credentials.
 */
public class CredentialsCallback
    implements Callback {

    /**
     * The list itself is returned, so handlers fill it in place. It starts empty.
     */
    private final List<Credential> m_credentials = new ArrayList<Credential>();

    public List<Credential> getCredentials() {
        return m_credentials;
    }

}
