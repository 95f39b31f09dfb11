package org.n52.security.authentication.saml2.sp;

import org.n52.security.authentication.saml2.SAML2Binding;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPSOAP11Decoder;
import org.opensaml.ws.message.decoder.MessageDecodingException;

public class AssertionResponseSOAPBindingConsumer
    extends AssertionResponseBindingConsumer {

    @Override
    public SAML2Binding supportedBinding() {
        // TODO don't return null, define an AssertionResponsePAOSBindingConsumer (and reuse for ECP)
        return null;
    }

    @Override
    protected BasicSAMLMessageContext decodeMessageContext(BasicSAMLMessageContext msgCtx)
            throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
        new HTTPSOAP11Decoder().decode(msgCtx);
        return msgCtx;
    }

    @Override
    protected String getRelayState(BasicSAMLMessageContext messageCtx) {
        return messageCtx.getRelayState();
    }

}
