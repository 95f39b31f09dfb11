package org.n52.security.authentication.saml2.sp;

// TODO use or remove this class
public class AuthnRequestBindingSelector {

}
