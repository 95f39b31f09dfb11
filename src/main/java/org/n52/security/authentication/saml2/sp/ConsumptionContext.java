/*
 * Carries the outcome of consuming a SAML2 Response: the decoded message context, the credential
 * built from its assertion, and the relay state naming where the user returns.
 */
package org.n52.security.authentication.saml2.sp;

import org.n52.security.authentication.Credential;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.core.Response;

/**
 * Result of consuming an assertion: the decoded message, the credential of its assertion and the relay state.
 */
public class ConsumptionContext {

    private final BasicSAMLMessageContext<Response, ?, ?> m_messageContext;
    private final Credential m_credential;
    private final String m_relayState;

    /**
     * The values are stored as given, unchecked; the web app test builds one with a null message
     * context and still logs in with its credential.
     */
    public ConsumptionContext(BasicSAMLMessageContext<Response, ?, ?> messageContext,
                              Credential credential,
                              String relayState) {
        m_messageContext = messageContext;
        m_credential = credential;
        m_relayState = relayState;
    }

    public BasicSAMLMessageContext<Response, ?, ?> getMessageContext() {
        return m_messageContext;
    }

    public Credential getCredential() {
        return m_credential;
    }

    public String getRelayState() {
        return m_relayState;
    }

}
