package org.n52.security.authentication;

import java.io.IOException;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.n52.security.authentication.callbacks.CredentialsCallback;

/**
 * Logs in a user with the credentials a {@link CallbackHandler} hands out.
 */
public class AuthenticationService {

    /**
     * @param callbackHandler handler to ask for the user's credentials
     * @return context whose subject holds the credentials as public credentials
     */
    public AuthenticationContext login(CallbackHandler callbackHandler) {
        // One callback collects every credential the handler hands out. If the handler adds none,
        // the login still returns a subject, just with no credentials.
        CredentialsCallback callback = new CredentialsCallback();
        try {
            callbackHandler.handle(new Callback[] {callback});
        }
        catch (IOException e) {
            throw new AuthenticationFailedException("Could not get credentials: " + e.getMessage());
        }
        catch (UnsupportedCallbackException e) {
            throw new AuthenticationFailedException("Could not get credentials: " + e.getMessage());
        }
        // A new subject is made on every login, so credentials from an earlier login never end up
        // in this one.
        Subject subject = new Subject();
        subject.getPublicCredentials().addAll(callback.getCredentials());
        return new AuthenticationContext(subject);
    }

}
