package org.n52.security.authentication;

/**
 * Holds the authentication context of the user whose request the current thread serves.
 */
public final class AuthenticationContextUtil {

    /**
     * Each thread sees only the context it set itself. A thread that never set one, including a
     * newly started thread, gets null.
     */
    private static final ThreadLocal<AuthenticationContext> CURRENT = new ThreadLocal<AuthenticationContext>();

    private AuthenticationContextUtil() {}

    public static void setCurrentAuthenticationContext(AuthenticationContext authenticationContext) {
        CURRENT.set(authenticationContext);
    }

    public static AuthenticationContext getCurrentAuthenticationContext() {
        return CURRENT.get();
    }

}
