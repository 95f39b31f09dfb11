/*
 * Checked exception for a failed assertion consumption. AssertionResponseBindingConsumer wraps
 * OpenSAML decoding and security exceptions in it as the cause, and
 * AssertionConsumerService.consumeAssertion declares it.
 */
package org.n52.security.authentication.saml2.sp;

public class AssertionConsumerException
    extends Exception {

    private static final long serialVersionUID = -7618644403635292724L;

    public AssertionConsumerException() {
        super();
    }

    public AssertionConsumerException(String message) {
        super(message);
    }

    public AssertionConsumerException(Throwable cause) {
        super(cause);
    }

    public AssertionConsumerException(String message, Throwable cause) {
        super(message, cause);
    }

}
