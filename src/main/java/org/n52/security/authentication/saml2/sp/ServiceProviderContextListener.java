/*
 * Wires the SAML2 service provider when the web app starts. It bootstraps OpenSAML and builds a
 * ServiceProviderConfig from context init parameters, a PKCS12 signing keystore and a metadata
 * file. From these it creates the AuthnRequest binding selector and the assertion consumer service
 * and stores both in a new SecurityConfig. That SecurityConfig goes into the servlet context under
 * its class name, keyed by the servlet names that AbstractSecurityServiceServlet looks up, and
 * contextInitialized runs before any servlet is initialized.
 */
package org.n52.security.authentication.saml2.sp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.n52.security.authentication.AuthenticationService;
import org.n52.security.common.crypto.KeyPair;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.ServiceConfig;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.BasicParserPool;

/**
 * Starts the service provider: creates its services from the context parameters and puts them into the
 * {@link SecurityConfig} of the servlet context, under the names of the servlets that serve them.
 */
public class ServiceProviderContextListener
    implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        ServletContext ctx = event.getServletContext();
        try {
            OpenSAML saml2Env = new OpenSAML(); // bootstraps OpenSAML before anything decodes or builds SAML
            // The IdP ids come as one whitespace-separated parameter: "  idpA   idpB " trims to
            // "idpA   idpB" and splits into [idpA, idpB]. An empty value gives a list holding one
            // empty string, and a missing one throws inside the try.
            ServiceProviderConfig spConfig =
                    new ServiceProviderConfig(ctx.getInitParameter("sp.entityId"),
                                              Arrays.asList(ctx.getInitParameter("sp.idpEntityIds").trim().split("\\s+")),
                                              loadSigningKeyPair(ctx),
                                              loadMetadata(ctx));

            AssertionConsumerService assertionConsumerService = new AssertionConsumerService();
            assertionConsumerService.setAuthenticationService(new AuthenticationService());

            SecurityConfig secConfig = new SecurityConfig();
            // Both binding handlers share one OpenSAML environment and one configuration; the PAOS
            // handler is passed before the POST handler.
            secConfig.addServiceConfig("AuthnRequestServlet", new ServiceConfig(new AuthnRequestBindingSelector(
                    new AuthnRequestPAOSBindingHandler(saml2Env, spConfig),
                    new AuthnRequestPostBindingHandler(saml2Env, spConfig))));
            secConfig.addServiceConfig("AssertionConsumerServiceServlet", new ServiceConfig(assertionConsumerService));
            ctx.setAttribute(SecurityConfig.class.getName(), secConfig);
        }
        catch (Exception e) {
            // Any failure, including a missing init parameter, keystore or metadata file, becomes
            // an unchecked exception that aborts web app startup.
            throw new IllegalStateException("Could not start the SAML2 service provider", e);
        }
    }

    private KeyPair loadSigningKeyPair(ServletContext ctx) throws GeneralSecurityException, IOException {
        char[] password = ctx.getInitParameter("sp.keystorePassword").toCharArray();
        String alias = ctx.getInitParameter("sp.keyAlias");
        // The keystore password also unlocks the private key under the configured alias.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = ctx.getResourceAsStream(ctx.getInitParameter("sp.keystore"));
        try {
            keyStore.load(in, password);
        }
        finally {
            in.close();
        }
        return new KeyPair((PrivateKey)keyStore.getKey(alias, password), (X509Certificate)keyStore.getCertificate(alias));
    }

    private MetadataProvider loadMetadata(ServletContext ctx) throws MetadataProviderException {
        FilesystemMetadataProvider metadataProvider =
                new FilesystemMetadataProvider(new File(ctx.getRealPath(ctx.getInitParameter("sp.metadata"))));
        metadataProvider.setParserPool(new BasicParserPool());
        // initialize parses the file with the parser pool, so the pool must be set first; parse
        // errors surface as MetadataProviderException.
        metadataProvider.initialize();
        return metadataProvider;
    }

    public void contextDestroyed(ServletContextEvent event) {}

}
