/*
 * Sets up the SAML runtime: the constructor bootstraps OpenSAML's global builder and marshaller
 * registries and configures a Velocity engine that loads templates from the classpath in UTF-8.
 * The helpers then build SAML objects by element name and turn a KeyPair into an X509Credential
 * for signing.
 */
package org.n52.security.authentication.saml2.sp;

import javax.xml.namespace.QName;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.n52.security.common.crypto.KeyPair;
import org.opensaml.DefaultBootstrap;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.X509Credential;

/**
 * The SAML environment: bootstraps OpenSAML and holds the velocity engine for the HTTP-POST templates.
 */
public class OpenSAML {

    private final VelocityEngine m_velocityEngine = new VelocityEngine();

    public OpenSAML() {
        try {
            // This registers OpenSAML's default builders, marshallers and unmarshallers globally;
            // buildObject, OpenSAMLWriter and every Configuration lookup depend on it having run.
            DefaultBootstrap.bootstrap();
        }
        catch (ConfigurationException e) {
            throw new IllegalStateException("Could not bootstrap OpenSAML", e);
        }
        m_velocityEngine.setProperty(RuntimeConstants.ENCODING_DEFAULT, "UTF-8");
        m_velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        m_velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        // The properties must be set before init, because the engine reads its configuration when
        // it is initialized.
        m_velocityEngine.init();
    }

    public XMLObject buildObject(QName elementName) {
        return Configuration.getBuilderFactory().getBuilder(elementName).buildObject(elementName);
    }

    public X509Credential keyPairToX509Credential(KeyPair keyPair) {
        return SecurityHelper.getSimpleCredential(keyPair.getCertificate(), keyPair.getPrivateKey());
    }

    public VelocityEngine getVelocityEngine() {
        return m_velocityEngine;
    }

}
