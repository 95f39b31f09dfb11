package org.n52.security.authentication.saml2.sp;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.n52.security.authentication.saml2.SAML2Binding;
import org.n52.security.common.crypto.KeyPair;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an AuthnRequest for one IdP and hands it to the subclass's encoder. The SP's own ACS and
 * the IdP's SSO endpoint both come from metadata.
 */
public abstract class AuthnRequestBindingHandler {

    private static final Logger LOG = LoggerFactory.getLogger(AuthnRequestBindingHandler.class);

    public static final String URN_OASIS_NAMES_TC_SAML_2_0_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";

    public AuthnRequestBindingHandler() {
        super();
    }

    /**
     * Package-private, so only handlers in this package can take part in
     * AuthnRequestBindingSelector.
     */
    abstract boolean canHandle(HttpServletRequest request, HttpServletResponse response);

    /**
     * Failures surface as unchecked exceptions, such as a missing returnURL, an unknown entity, no
     * matching ACS or an encoding error.
     */
    public void handle(HttpServletRequest request, HttpServletResponse response) {

        MessageContext msgCtx = prepareMessageContext(request, response);

        encodeBinding(msgCtx);
    }

    /**
     * An explicit idpEntityId parameter wins; otherwise the first configured IdP is used, so with
     * several IdPs the list order decides.
     */
    private String getIdpEntityId(HttpServletRequest request) {
        String idpEntityId = request.getParameter("idpEntityId");

        if (idpEntityId == null || idpEntityId.length() == 0) // TODO use the binding to determine the entity, s.t. from
                                                              // different bindings, different entities are used.
        {
            // TODO select a useful order to iterate the configured IdPs. If multiple IdPs should be used, the selection
            // needs user input, e.g. with interactive login page.

            List<String> idpIds = getSpConfig().getIdpEntityIds();

            // With no parameter and no configured IdP there is no entity to send the request to.
            if (idpIds.isEmpty())
                throw new IllegalStateException("Missing or empty 'idpEntityId' parameter"); // TODO better exception
                                                                                            // type

            idpEntityId = idpIds.get(0);
        }
        return idpEntityId;
    }

    /**
     * Create a message context for the {@link AuthnRequest}.
     * @param request incoming request the actions should be based on
     * @param response outgoing response
     * @return message context
     */
    private MessageContext prepareMessageContext(HttpServletRequest request, HttpServletResponse response) {
        SAML2Binding binding = getBinding();
        String idpEntityId = getIdpEntityId(request);

        AuthnRequest authnRequest = createAuthnRequest(binding, idpEntityId);

        KeyPair signingKeyPair = getSpConfig().getSigningKeyPair();

        // TODO explicitly declare the message type by using the class Request inside the Request
        BasicSAMLMessageContext<?, AuthnRequest, ?> messageContext = new BasicSAMLMessageContext<SAMLObject, AuthnRequest, SAMLObject>();

        messageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(response, request.isSecure()));
        // Converts the configured key pair into the X.509 credential the encoder is given for
        // signing.
        messageContext.setOutboundSAMLMessageSigningCredential(getSaml2Env().keyPairToX509Credential(signingKeyPair));
        // Looked up with the IdP request binding, which can differ from getBinding: the PAOS
        // handler sends its request over SOAP.
        messageContext.setPeerEntityEndpoint(findSingleSignOnService(getIdpRequestBinding(), idpEntityId));
        messageContext.setOutboundSAMLMessage(authnRequest);
        // The return URL travels as relay state and comes back with the response, where the
        // servlet redirects to it.
        messageContext.setRelayState(getReturnURL(request));
        return messageContext;
    }

    protected abstract void encodeBinding(MessageContext msgCtx);

    /**
     * The binding the concrete subclass implements.
     * @return binding
     */
    protected abstract SAML2Binding getBinding();

    /**
     * Final, so every binding requires the same non-empty returnURL parameter; without it no
     * request is sent.
     */
    protected final String getReturnURL(HttpServletRequest request) {
        String returnUrl = request.getParameter("returnURL"); // TODO proper naming
        if (returnUrl == null || returnUrl.length() == 0) {

            throw new IllegalStateException("Missing or empty 'returnURL' parameter"); // TODO better exception class
        }
        return returnUrl;
    }

    private AuthnRequest createAuthnRequest(SAML2Binding assertionConsumerBinding, String idpEntityId) {
        AuthnRequest authnRequest = (AuthnRequest)getSaml2Env().buildObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
        Issuer issuer = (Issuer)getSaml2Env().buildObject(Issuer.DEFAULT_ELEMENT_NAME);

        // The leading underscore keeps the ID a valid xs:ID, which may not start with a digit as a
        // bare UUID can.
        authnRequest.setID("_" + UUID.randomUUID().toString());
        authnRequest.setIssueInstant(new DateTime());

        // AssertionConsumerService to which IdP will redirect the user
        org.opensaml.saml2.metadata.AssertionConsumerService assertionConService =
                findAssertionConsumerService(assertionConsumerBinding);
        // The requested binding must be listed among the SP's own ACS entries; otherwise there is
        // no response URL to name.
        if (assertionConService == null) {
            throw new IllegalArgumentException("No AssertionConsumerService defined in metadata for binding <"
                    + assertionConsumerBinding.getId() + ">");
        }

        authnRequest.setAssertionConsumerServiceURL(assertionConService.getLocation());
        // ProtocolBinding tells the IdP which binding to answer with, matching the ACS chosen
        // above.
        authnRequest.setProtocolBinding(assertionConsumerBinding.getId()); // TODO verify if this should be the URL
                                                                           // instead, see how OneLogin does it.

        issuer.setValue(getSpConfig().getEntityId());
        authnRequest.setIssuer(issuer);

        // TODO determine IdP from which user has to authenticate -> from binding
        // TODO at this point the binding selection needs to be already accomplished.
        // TODO rename variable, this is the bindings choice - not the assertion consumer service.
        String idpUrl = findSingleSignOnService(getIdpRequestBinding(), idpEntityId)
                                                                                                                .getLocation();
        // Destination repeats the SSO endpoint set on the message context; both come from the same
        // lookup with getIdpRequestBinding.
        authnRequest.setDestination(idpUrl);
        return authnRequest;
    }

    public abstract SAML2Binding getIdpRequestBinding();

    /**
     * @param binding SAML2 binding
     * @return {@link org.opensaml.saml2.metadata.AssertionConsumerService} metadata (from local SP metadata) of this
     *         service provider.
     */
    protected final org.opensaml.saml2.metadata.AssertionConsumerService
              findAssertionConsumerService(SAML2Binding binding) {
        LOG.debug("Looking up local SP metadata for <{}>", getSpConfig().getEntityId());
        // Retrieve the SPSSODescriptor of this SP
        EntityDescriptor entityDescriptorSelf = getEntityDescriptorSelf();

        // The guard keeps the metadata serialisation out of requests handled without debug
        // logging.
        if (LOG.isDebugEnabled()) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            new OpenSAMLWriter().write(entityDescriptorSelf, outStream);
            LOG.debug("Found entity descriptor: \n" + new String(outStream.toByteArray()));
        }

        LOG.debug("Looking up SPSSODescriptor for protocol <{}>", URN_OASIS_NAMES_TC_SAML_2_0_PROTOCOL);
        SPSSODescriptor spSSODescriptor =
                entityDescriptorSelf.getSPSSODescriptor(URN_OASIS_NAMES_TC_SAML_2_0_PROTOCOL);

        LOG.debug("Selecting appropriate AssertionConsumerService for requested binding: <{}>",
                  binding.getId());
        List<org.opensaml.saml2.metadata.AssertionConsumerService> assertionConsumerServices =
                spSSODescriptor.getAssertionConsumerServices();

        // Binding URIs must match exactly; the first matching entry wins, and null is returned
        // when none matches.
        for (org.opensaml.saml2.metadata.AssertionConsumerService assertionConsumerService: assertionConsumerServices) {
            if (assertionConsumerService.getBinding().equals(binding.getId()))
                return assertionConsumerService;
        }
        return null;
    }

    /**
     * Returns null when the IdP lists no SSO service for the binding.
     */
    private SingleSignOnService findSingleSignOnService(SAML2Binding binding, String entityId) {

        // Retrieve the IDPSSODescriptor of the IdP from the IdP metadata
        EntityDescriptor idpEntityDescriptor = getEntityDescriptor(entityId);

        List<SingleSignOnService> singleSignOnServices =
                idpEntityDescriptor.getIDPSSODescriptor(URN_OASIS_NAMES_TC_SAML_2_0_PROTOCOL)
                                                                                              .getSingleSignOnServices();

        for (SingleSignOnService singleSignOnService: singleSignOnServices) {
            if (singleSignOnService.getBinding().equals(binding.getId()))
                return singleSignOnService;
        }
        return null;
    }

    /**
     * A provider failure and an unknown entity both become IllegalStateException, so callers get
     * either a descriptor or an exception.
     */
    private EntityDescriptor getEntityDescriptor(String entityId) {
        EntityDescriptor entityDescriptor;
        try {
            entityDescriptor = getSpConfig().getMetadataProvider().getEntityDescriptor(entityId);
        }
        catch (MetadataProviderException e) {
            throw new IllegalStateException("Could not find entity <" + entityId + ">", e);
        }
        if (entityDescriptor == null)
            throw new IllegalStateException("Could not find entity <" + entityId + ">");
        return entityDescriptor;
    }

    /**
     * Unlike getEntityDescriptor, a null descriptor is passed on as it is.
     */
    private EntityDescriptor getEntityDescriptorSelf() {
        EntityDescriptor entityDescriptor;
        try {
            entityDescriptor = getSpConfig().getMetadataProvider().getEntityDescriptor(getSpConfig().getEntityId());
        }
        catch (MetadataProviderException e) {
            throw new IllegalStateException("Could not find entity <" + getSpConfig().getEntityId() + ">", e);
        }
        return entityDescriptor;
    }

    public abstract OpenSAML getSaml2Env();

    // TODO @Inject
    public abstract ServiceProviderConfig getSpConfig();

}
