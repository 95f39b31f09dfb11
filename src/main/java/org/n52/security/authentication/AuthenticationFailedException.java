/*
 * Unchecked exception that AuthenticationService.login throws when the callback handler cannot
 * supply credentials.
 */
package org.n52.security.authentication;

public class AuthenticationFailedException
    extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

}
