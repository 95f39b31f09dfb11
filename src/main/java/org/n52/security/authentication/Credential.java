package org.n52.security.authentication;

/**
 * What a user proves himself with, e.g. a consumed SAML2 assertion.
 */
public interface Credential {

}
