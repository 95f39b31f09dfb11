package org.n52.security.authentication.saml2;

/**
 * SAML2 bindings, identified by their URIs.
 */
public enum SAML2Binding {

    HTTP_POST("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"),
    SOAP("urn:oasis:names:tc:SAML:2.0:bindings:SOAP"),
    PAOS("urn:oasis:names:tc:SAML:2.0:bindings:PAOS");

    private final String m_id;

    private SAML2Binding(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

}
