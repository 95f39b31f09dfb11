package org.n52.security.authentication.saml2.sp;

import java.util.List;

import org.n52.security.common.crypto.KeyPair;
import org.opensaml.saml2.metadata.provider.MetadataProvider;

/**
 * Configuration of this service provider: its entity id, the IdPs it uses, its signing key and the metadata.
 */
public class ServiceProviderConfig {

    private final String m_entityId;
    /**
     * Kept as passed in. The listener passes a fixed-size Arrays.asList list in the parameter's
     * order.
     */
    private final List<String> m_idpEntityIds;
    /**
     * Certificate and private key of this provider. The tests expect the requests it sends to
     * carry a ds:SignatureValue.
     */
    private final KeyPair m_signingKeyPair;
    private final MetadataProvider m_metadataProvider;

    public ServiceProviderConfig(String entityId,
                                 List<String> idpEntityIds,
                                 KeyPair signingKeyPair,
                                 MetadataProvider metadataProvider) {
        m_entityId = entityId;
        m_idpEntityIds = idpEntityIds;
        m_signingKeyPair = signingKeyPair;
        m_metadataProvider = metadataProvider;
    }

    public String getEntityId() {
        return m_entityId;
    }

    /**
     * @return entity ids of the configured IdPs, in order of preference
     */
    public List<String> getIdpEntityIds() {
        return m_idpEntityIds;
    }

    public KeyPair getSigningKeyPair() {
        return m_signingKeyPair;
    }

    /**
     * @return metadata of this SP and of the IdPs
     */
    public MetadataProvider getMetadataProvider() {
        return m_metadataProvider;
    }

}
