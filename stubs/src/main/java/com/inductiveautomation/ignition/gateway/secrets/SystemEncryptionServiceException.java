// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.secrets;

/**
 * Thrown when a secret can not be encrypted or decrypted.
 */
public class SystemEncryptionServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public SystemEncryptionServiceException(String message) {
        super(message);
    }
}
