/*
 * Sends an AuthnRequest through the PAOS binding to ECP clients. canHandle accepts a request only
 * if its Accept header names the PAOS media type and its PAOS header puts the PAOS version first
 * and also lists the SAML2 ECP service. The base class builds the request and its context from
 * metadata: it looks up this SP's PAOS assertion consumer service and the IdP's SOAP single
 * sign-on service. encodeBinding then adds paos:Request, ecp:Request and ecp:RelayState header
 * blocks and writes the SOAP envelope.
 */
package org.n52.security.authentication.saml2.sp;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.authentication.saml2.SAML2Binding;
import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.ecp.RelayState;
import org.opensaml.saml2.ecp.Request;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.message.encoder.MessageEncodingException;

public class AuthnRequestPAOSBindingHandler
    extends AuthnRequestBindingHandler {

    /**
     * SOAP 1.1 actor for the next node on the message path; both ECP header blocks target it.
     */
    private static final String SOAP_ACTOR_NEXT = "http://schemas.xmlsoap.org/soap/actor/next";

    /**
     * Expected first PAOS parameter once quotes and whitespace are stripped, in the form
     * ver=<namespace>.
     */
    private static final String PAOS_VERSION = "ver=" + SAMLConstants.PAOS_NS;

    /**
     * Null until the constructor or the setters assign them; the base class reads them through the
     * getters, so they must be set before handle.
     */
    private OpenSAML m_saml2Env;
    private ServiceProviderConfig m_spConfig;

    public AuthnRequestPAOSBindingHandler() {}

    public AuthnRequestPAOSBindingHandler(OpenSAML saml2Env, ServiceProviderConfig spConfig) {

        setSaml2Env(saml2Env);
        setSpConfig(spConfig);
    }

    @Override
    boolean canHandle(HttpServletRequest request, HttpServletResponse response) {
        // Without both headers the request is refused at once, which also keeps the reads below
        // from seeing null.
        if ((request.getHeader("Accept") != null) && request.getHeader("PAOS") != null) {

            // The following strings are referred to define the headers required for an ECP request:
            //
            // "<ECP-URL> supports SAML 2.0 via ECP and" + "<sender> wants to initiate an ECP operation, "
            // "with appropriate authentication"
            // <sec:Cookie name="wmc" value="guid"/>
            // accept="text/html; application/vnd.paos+xml"
            // <paos:Request responseConsumerURL="<ECP-URL>" service="urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp"/>
            // Following request would be recevied at the "<ECP-URL>"
            boolean hasValidAcceptHeader = request.getHeader("Accept").contains("application/vnd.paos+xml"); // TODO
                                                                                                             // check the
                                                                                                             // semantics
                                                                                                             // of the
                                                                                                             // ECP
                                                                                                             // header:
                                                                                                             // even
                                                                                                             // in
                                                                                                             // non-ecp
                                                                                                             // SSO e.g.
                                                                                                             // using
                                                                                                             // out-of-band
                                                                                                             // signalling
                                                                                                             // applications
                                                                                                             // will
                                                                                                             // request
                                                                                                             // with
                                                                                                             // "application/vnd.paos+xml"
            // PAOS: ver="<version>";"<service>","<option>";... with either kind of quotes; the options are dropped
            List<String> paosParameters =
                    Arrays.asList(request.getHeader("PAOS").replaceAll("[\\s\"']|,[^;]*", "").split(";"));
            // For PAOS: ver="V";"S","opt", the regex removes whitespace, both kinds of quote, and
            // each comma up to the next semicolon, leaving ver=V;S. The split gives [ver=V, S].
            // The version must be at index 0; the ECP service may appear anywhere.
            boolean hasValidPAOSHeader =
                    paosParameters.indexOf(PAOS_VERSION) == 0 && paosParameters.contains(SAMLConstants.SAML20ECP_NS);

            // Both checks must pass; if either fails, an AuthnRequestBindingSelector moves on to
            // its next handler.
            return hasValidAcceptHeader && hasValidPAOSHeader;
        }
        return false;
    }

    @Override
    protected void encodeBinding(MessageContext msgCtx) {

        // All three blocks are built before encoding. The relay state comes from the context,
        // where the base class put the returnURL parameter.
        PaosRequest paosRequestSoapHeader = getPaosRequestSoapHeader();

        Request ecpRequest = getEcpRequestSoapHeader();

        // The cast relies on the base class passing in the BasicSAMLMessageContext it built.
        SAMLMessageContext samlCtx = (SAMLMessageContext)msgCtx;
        RelayState ecpRelayState = getEcpRelayStateSoapHeader(samlCtx.getRelayState());

        try { // using specialized encoder for adding multiple headers
            HeaderAwareHTTPSOAP11Encoder encoder = new HeaderAwareHTTPSOAP11Encoder();
            encoder.addHeader(paosRequestSoapHeader);
            encoder.addHeader(ecpRequest);
            encoder.addHeader(ecpRelayState);

            // The headers must be added before encode, which writes the SOAP response.
            encoder.encode(msgCtx);
        }
        catch (MessageEncodingException e) {
            // Encoding failures become unchecked because encodeBinding declares no checked
            // exceptions.
            throw new IllegalStateException(e); // FIXME exception type
        }
    }

    /**
     * responseConsumerURL is the location of this SP's PAOS assertion consumer service in its own
     * metadata.
     */
    private PaosRequest getPaosRequestSoapHeader() {
        // <paos:Request responseConsumerURL="..."/>
        return new PaosRequest(findAssertionConsumerService(getBinding()).getLocation(), "1234");
    }

    private RelayState getEcpRelayStateSoapHeader(String relayState) {
        // <ecp:RelayState soap:actor="..." soap:mustUnderstand="1" >relayurl</ecp:Request>

        RelayState ecpRelayState = (RelayState)getSaml2Env().buildObject(RelayState.DEFAULT_ELEMENT_NAME);
        // Under SOAP 1.1, mustUnderstand makes the targeted node process this block or fault.
        ecpRelayState.setSOAP11MustUnderstand(Boolean.TRUE);
        ecpRelayState.setSOAP11Actor(SOAP_ACTOR_NEXT);

        ecpRelayState.setValue(relayState);

        return ecpRelayState;
    }

    private Request getEcpRequestSoapHeader() {

        // <ecp:Request soap:actor="..." soap:mustUnderstand="1" >
        Request ecpRequest = (Request)getSaml2Env().buildObject(Request.DEFAULT_ELEMENT_NAME);
        ecpRequest.setSOAP11MustUnderstand(Boolean.TRUE);
        ecpRequest.setSOAP11Actor(SOAP_ACTOR_NEXT);

        //   <saml2:Issuer
        //       xmlns:saml2="urn:oasis:names:tc:SAML:2.0:assertion">
        //   https://ecp.example.com/serviceid
        //   </saml2:Issuer>
        Issuer issuer = (Issuer)getSaml2Env().buildObject(Issuer.DEFAULT_ELEMENT_NAME);
        // This is the SP's entity id, the same value the base class uses as the AuthnRequest
        // issuer.
        issuer.setValue(getSpConfig().getEntityId());
        ecpRequest.setIssuer(issuer);
        return ecpRequest;
    }

    @Override
    protected SAML2Binding getBinding() {
        // Selects the SP's assertion consumer service and becomes the AuthnRequest's
        // ProtocolBinding.
        return SAML2Binding.PAOS;
    }

    @Override
    public OpenSAML getSaml2Env() {
        return m_saml2Env;
    }

    @Override
    public ServiceProviderConfig getSpConfig() {
        return m_spConfig;
    }

    public void setSaml2Env(OpenSAML saml2Env) {
        m_saml2Env = saml2Env;
    }

    public void setSpConfig(ServiceProviderConfig spConfig) {
        m_spConfig = spConfig;
    }

    @Override
    public SAML2Binding getIdpRequestBinding() {
        // The IdP endpoint used as Destination and as peer endpoint is looked up under SOAP, not
        // PAOS.
        return SAML2Binding.SOAP;
    }

}
