/*
 * Wraps a consumed SAML2 assertion as a Credential, so that AuthenticationService.login can put it
 * among the subject's public credentials.
 */
package org.n52.security.authentication.saml2;

import org.n52.security.authentication.Credential;
import org.opensaml.saml2.core.Assertion;

/**
 * Credential that holds a consumed SAML2 assertion.
 */
public class SAML2AssertionCredential
    implements Credential {

    private final Assertion m_assertion;

    public SAML2AssertionCredential(Assertion assertion) {
        m_assertion = assertion;
    }

    public Assertion getAssertion() {
        return m_assertion;
    }

}
