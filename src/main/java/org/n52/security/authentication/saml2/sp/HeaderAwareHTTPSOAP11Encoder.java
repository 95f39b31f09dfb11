/*
 * Extends OpenSAML's SOAP 1.1 encoder so that header blocks registered with addHeader, such as a
 * PaosRequest, are written into the envelope header in the order they were added.
 */
package org.n52.security.authentication.saml2.sp;

import java.util.ArrayList;
import java.util.List;

import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.binding.encoding.HTTPSOAP11Encoder;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.soap.soap11.Header;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;

/**
 * SOAP 1.1 encoder that puts the added header blocks, in order, into the envelope's header.
 */
public class HeaderAwareHTTPSOAP11Encoder
    extends HTTPSOAP11Encoder {

    private final List<XMLObject> m_headers = new ArrayList<XMLObject>();

    public void addHeader(XMLObject header) {
        m_headers.add(header);
    }

    @Override
    protected Envelope buildSOAPMessage(SAMLObject samlMessage) {
        Envelope envelope = super.buildSOAPMessage(samlMessage);
        // A fresh Header is built on every encode and replaces any header the superclass set,
        // while the list persists, so headers added to one encoder appear in each message it
        // encodes.
        Header header = (Header)Configuration.getBuilderFactory().getBuilder(Header.DEFAULT_ELEMENT_NAME)
                                                                 .buildObject(Header.DEFAULT_ELEMENT_NAME);
        header.getUnknownXMLObjects().addAll(m_headers);
        envelope.setHeader(header);
        return envelope;
    }

}
