package org.n52.security.authentication;

import javax.security.auth.Subject;

/**
 * Result of a login: the subject that holds the user's credentials.
 */
public class AuthenticationContext {

    /**
     * The subject is kept as passed in, and its credential sets stay changeable through
     * getSubject.
     */
    private final Subject m_subject;

    public AuthenticationContext(Subject subject) {
        m_subject = subject;
    }

    public Subject getSubject() {
        return m_subject;
    }

}
