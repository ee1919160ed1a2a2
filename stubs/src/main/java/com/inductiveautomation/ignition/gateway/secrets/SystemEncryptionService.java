// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.secrets;

import com.google.gson.JsonElement;

/**
 * The encryption service of the gateway, used for the secrets of configuration resources.
 */
public interface SystemEncryptionService {

    /** Encrypts the plaintext to a JSON form that decryptFromJson reads back. */
    JsonElement encryptToJson(Plaintext plaintext) throws SystemEncryptionServiceException;

    Plaintext decryptFromJson(JsonElement ciphertext) throws SystemEncryptionServiceException;
}
