/*
 * Consumes SAML2 responses sent with the HTTP-POST binding. OpenSAML's HTTPPostDecoder fills the
 * message context, and the base class turns that context into a credential and a relay state.
 */
package org.n52.security.authentication.saml2.sp;

import org.n52.security.authentication.saml2.SAML2Binding;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.ws.message.decoder.MessageDecodingException;

public class AssertionResponsePOSTBindingConsumer
    extends AssertionResponseBindingConsumer {

    @Override
    public SAML2Binding supportedBinding() {
        return SAML2Binding.HTTP_POST;
    }

    @Override
    protected String getRelayState(BasicSAMLMessageContext messageCtx) {
        return messageCtx.getRelayState();
    }

    @Override
    protected BasicSAMLMessageContext decodeMessageContext(BasicSAMLMessageContext msgCtx)
            throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
        // The decoder also stores the form's relay state in this context, so getRelayState can
        // read it directly.
        new HTTPPostDecoder().decode(msgCtx);
        return msgCtx;
    }

}
