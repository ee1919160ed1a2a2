// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.secrets;

import com.inductiveautomation.ignition.gateway.model.GatewayContext;

/**
 * A secret of a configuration, ready to be decrypted.
 */
public class Secret<C extends SecretConfig> {

    private final GatewayContext context;
    private final C config;

    private Secret(GatewayContext context, C config) {
        this.context = context;
        this.config = config;
    }

    public static Secret<?> create(GatewayContext context, SecretConfig config) {
        return new Secret<>(context, config);
    }

    /** Decrypts the secret with the gateway's encryption service. */
    public Plaintext getPlaintext() throws SystemEncryptionServiceException {
        if (!(config instanceof SecretConfig.Embedded)) {
            throw new SystemEncryptionServiceException("Unsupported secret configuration: " + config);
        }
        return context.getSystemEncryptionService().decryptFromJson(((SecretConfig.Embedded) config).getCiphertext());
    }
}
