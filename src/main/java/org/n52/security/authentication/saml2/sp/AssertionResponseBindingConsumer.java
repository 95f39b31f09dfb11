package org.n52.security.authentication.saml2.sp;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.authentication.AuthenticationFailedException;
import org.n52.security.authentication.Credential;
import org.n52.security.authentication.saml2.SAML2AssertionCredential;
import org.n52.security.authentication.saml2.SAML2Binding;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;

// TODO Implement full service provider role. Wrap AuthnRequestService and consume AuthnResponse. (i.e. create a 
// generic SAML 2 SP)
// TODO Consume full AuthnResponse, not just the assertion
// TODO Move away from Servlet API to decouple from external decoders/encoders.
// TODO Support second consume step in ECP
/**
 * Consumer for SAML2 Assertions incoming from different binding types (e.g. HTTP-POST or SOAP).
 */
public abstract class AssertionResponseBindingConsumer {

    /**
     * Consume the assertion, i.e. decode the SAML message and extract the assertion.
     * @param servletRequest request containing the SAMLResponse object.
     * @param response response to send e.g. SOAP or HTTP messages
     * @return context with the decoded message, the credential of its single assertion and the relay state
     * @throws AssertionConsumerException if something goes wrong while consuming the request
     */
    public ConsumptionContext consume(HttpServletRequest servletRequest, HttpServletResponse response)
            throws AssertionConsumerException {

        // The transport adapter is what lets the binding decoder read the HTTP request.
        BasicSAMLMessageContext<Response, ?, ?> messageCtx = createMessageContext(servletRequest);

        // Both decoder failures become AssertionConsumerException. An
        // AuthenticationFailedException from getCredential is unchecked and passes through
        // unwrapped.
        try {
            messageCtx = decodeMessageContext(messageCtx);
        }
        catch (MessageDecodingException e) {
            throw new AssertionConsumerException(e);
        }
        catch (org.opensaml.xml.security.SecurityException e) {
            throw new AssertionConsumerException(e);
        }
        // Decoding has to finish first, because the credential and the relay state are both read
        // from the decoded context.
        return new ConsumptionContext(messageCtx, getCredential(messageCtx), getRelayState(messageCtx));
    }

    /**
     * @return binding implemented in this consumer
     */
    protected abstract SAML2Binding supportedBinding();

    /**
     * Decode the message context.
     * @param msgCtx context received by the external decoder
     * @return decoded message context
     * @throws MessageDecodingException if decoding fails
     * @throws org.opensaml.xml.security.SecurityException if the external decoder decides this message has security issues
     */
    protected abstract BasicSAMLMessageContext decodeMessageContext(BasicSAMLMessageContext msgCtx)
            throws MessageDecodingException, org.opensaml.xml.security.SecurityException;

    /**
     * Zero or several assertions are rejected instead of picking one, so the credential always
     * stands for exactly one assertion.
     */
    protected Credential getCredential(BasicSAMLMessageContext<Response, ?, ?> messageCtx) {
        Response samlResponse = messageCtx.getInboundSAMLMessage();
        List<Assertion> assertions = samlResponse.getAssertions();

        if (assertions.size() != 1)
            throw new AuthenticationFailedException("Expected the SAMLResponse to contain exactly one assertion. Found "
                    + assertions.size() + ".");

        return new SAML2AssertionCredential(assertions.get(0));
    }

    /**
     * @param messageCtx message context which contains a relay state.
     * @return the relay state retrieved from the message context. Retrieval from the context may differ between bindings. 
     */
    protected abstract String getRelayState(BasicSAMLMessageContext messageCtx);

    /**
     * @param request request for which to construct a generic SAML2 {@link BasicSAMLMessageContext}
     * @return message context which contains transport i.e. link from SAML2 domain to HTTP domain
     */
    protected <T extends SAMLObject> BasicSAMLMessageContext<T, ?, ?>
              createMessageContext(HttpServletRequest request) {
        // The outbound types stay SAMLObject because this context only carries an inbound message.
        BasicSAMLMessageContext<T, ?, ?> messageContext = new BasicSAMLMessageContext<T, SAMLObject, SAMLObject>();

        messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));
        return messageContext;
    }

}
