/*
 * Sends an AuthnRequest through the HTTP-POST binding. It accepts every request, so it belongs
 * last in an AuthnRequestBindingSelector. The base class builds the request and its context; this
 * class renders them as an HTML form with OpenSAML's HTTPPostEncoder and the Velocity engine from
 * its OpenSAML helper.
 */
package org.n52.security.authentication.saml2.sp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.authentication.saml2.SAML2Binding;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.message.encoder.MessageEncodingException;

// TODO provide utility methods to this implementation which simplify construction of the AuthnRequest
public class AuthnRequestPostBindingHandler
    extends AuthnRequestBindingHandler {

    /**
     * Null until the constructor or the setters assign them; the base class reads them through the
     * getters.
     */
    private OpenSAML m_saml2Env;
    private ServiceProviderConfig m_spConfig;

    public AuthnRequestPostBindingHandler() {}

    // TODO @Inject
    public AuthnRequestPostBindingHandler(OpenSAML saml2Env, ServiceProviderConfig spConfig) {
        setSaml2Env(saml2Env);
        setSpConfig(spConfig);
    }

    @Override
    boolean canHandle(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    @Override
    protected void encodeBinding(MessageContext msgCtx) {
        // Encoder requires velocity engine
        HTTPPostEncoder encoder = new HTTPPostEncoder(
                getSaml2Env().getVelocityEngine(),
                "/templates/saml2-post-binding.vm"); // TODO externalize template to config or at least extract
                                                     // constants
        try {
            // Writes the Velocity-rendered form, holding the encoded AuthnRequest and the relay
            // state, to the response.
            encoder.encode(msgCtx);
        }
        catch (MessageEncodingException e) {
            // Wrapped as unchecked because encodeBinding declares no checked exceptions.
            throw new IllegalStateException(e); // TODO exception type
        }
    }

    @Override
    protected SAML2Binding getBinding() {
        return SAML2Binding.HTTP_POST;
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
        // Unlike the PAOS handler, this handler also looks up the IdP's single sign-on endpoint
        // under HTTP-POST.
        return SAML2Binding.HTTP_POST;
    }

}
