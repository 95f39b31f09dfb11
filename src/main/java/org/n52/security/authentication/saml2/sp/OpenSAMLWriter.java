/*
 * Serializes an OpenSAML object to a stream: the registered marshaller turns it into a DOM
 * element, which XMLHelper writes out.
 */
package org.n52.security.authentication.saml2.sp;

import java.io.OutputStream;

import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;

/**
 * Writes SAML objects as XML.
 */
public class OpenSAMLWriter {

    public void write(XMLObject xmlObject, OutputStream out) {
        try {
            XMLHelper.writeNode(Configuration.getMarshallerFactory().getMarshaller(xmlObject).marshall(xmlObject), out);
        }
        catch (MarshallingException e) {
            // The checked marshalling failure becomes an unchecked one naming the element's QName,
            // printed as {namespace}localPart.
            throw new IllegalStateException("Could not write <" + xmlObject.getElementQName() + ">", e);
        }
    }

}
