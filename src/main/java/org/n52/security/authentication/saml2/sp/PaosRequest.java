/*
 * Builds the PAOS Request header block of an ECP AuthnRequest as a generic XSAny element in the
 * PAOS namespace, whose attributes tell the client where to send the response and which service it
 * speaks.
 */
package org.n52.security.authentication.saml2.sp;

import javax.xml.namespace.QName;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.ws.soap.soap11.ActorBearing;
import org.opensaml.ws.soap.soap11.MustUnderstandBearing;
import org.opensaml.xml.schema.impl.XSAnyImpl;

/**
 * The &lt;paos:Request&gt; SOAP header block of an ECP AuthnRequest.
 */
public class PaosRequest
    extends XSAnyImpl {

    public PaosRequest(String responseConsumerURL, String messageID) {
        super(SAMLConstants.PAOS_NS, "Request", SAMLConstants.PAOS_PREFIX);
        getUnknownAttributes().put(new QName("responseConsumerURL"), responseConsumerURL);
        getUnknownAttributes().put(new QName("service"), SAMLConstants.SAML20ECP_NS);
        getUnknownAttributes().put(new QName("messageID"), messageID);
        // The mustUnderstand and actor attributes are qualified with the SOAP 1.1 namespace,
        // unlike the three above, which have no namespace.
        getUnknownAttributes().put(MustUnderstandBearing.SOAP11_MUST_UNDERSTAND_ATTR_NAME, "1");
        getUnknownAttributes().put(ActorBearing.SOAP11_ACTOR_ATTR_NAME, ActorBearing.SOAP11_ACTOR_NEXT);
    }

}
