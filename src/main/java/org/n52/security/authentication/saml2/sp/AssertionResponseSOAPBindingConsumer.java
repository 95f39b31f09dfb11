/*
 * Consumes SAML2 responses posted in a SOAP 1.1 envelope by an ECP client. It takes the relay
 * state from the envelope header rather than from the message context.
 */
package org.n52.security.authentication.saml2.sp;

import java.util.List;

import org.n52.security.authentication.saml2.SAML2Binding;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPSOAP11Decoder;
import org.opensaml.saml2.ecp.RelayState;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.soap.soap11.Header;
import org.opensaml.xml.XMLObject;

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
        // After decoding, the inbound message is the Envelope that getRelayState casts to.
        new HTTPSOAP11Decoder().decode(msgCtx);
        return msgCtx;
    }

    @Override
    protected String getRelayState(BasicSAMLMessageContext messageCtx) {
        // the ECP client returns the relay state in the <ecp:RelayState> header block, not in the message context
        Header header = ((Envelope)messageCtx.getInboundMessage()).getHeader();
        // An envelope without a header yields null here; the QName keeps only the ecp:RelayState
        // blocks.
        List<XMLObject> relayStates =
                header == null ? null : header.getUnknownXMLObjects(RelayState.DEFAULT_ELEMENT_NAME);
        // If there is no header or no RelayState block, the relay state is null; when there are
        // several blocks, only the first is used.
        return relayStates == null || relayStates.isEmpty() ? null : ((RelayState)relayStates.get(0)).getValue();
    }

}
