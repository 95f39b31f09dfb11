/*
 * Maps each supported SAML2 binding (HTTP-POST, SOAP 1.1 and PAOS) to its URI constant from
 * OpenSAML's SAMLConstants, which getId returns.
 */
package org.n52.security.authentication.saml2;

import org.opensaml.common.xml.SAMLConstants;

/**
 * SAML2 bindings, identified by their URIs.
 */
public enum SAML2Binding {

    HTTP_POST(SAMLConstants.SAML2_POST_BINDING_URI),
    SOAP(SAMLConstants.SAML2_SOAP11_BINDING_URI),
    PAOS(SAMLConstants.SAML2_PAOS_BINDING_URI);

    private final String m_id;

    private SAML2Binding(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

}
