/*
 * Converts between plaintext strings and SecretConfig values through the gateway context: one
 * method decrypts a SecretConfig to a String, the other encrypts a String into an embedded
 * SecretConfig.
 */
package com.valsaria.mqtt.common.gateway.resource.util;

import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.Plaintext;
import com.inductiveautomation.ignition.gateway.secrets.Secret;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;
import com.inductiveautomation.ignition.gateway.secrets.SystemEncryptionServiceException;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretUtils {

  private static final Logger logger = LoggerFactory.getLogger(SecretUtils.class.getName());

  /**
   * Gets the decrypted SecretConfig as a String, or empty if it cannot be read.
   */
  public static Optional<String> getSecretPlainText(GatewayContext context,
                                                    SecretConfig secretConfig) {
    Secret<?> secret = null;
    Plaintext plaintext = null;
    try {
      // Any failure in resolving or decrypting the secret is logged at debug level and returned as
      // an empty Optional, so the caller only learns that no value is available.
      secret = Secret.create(context, secretConfig);
      plaintext = secret.getPlaintext();
      return Optional.of(plaintext.getAsString(StandardCharsets.UTF_8));
    }
    catch(Exception e) {
      logger.debug("Error retrieving secret plaintext: ", e);
      return Optional.empty();
    }
    finally {
      // Cleanup
      if (plaintext != null) {
        plaintext.clear();
      }
    }
  }

  /**
   * Creates a SecretConfig from an input String.
   */
  public static SecretConfig.Embedded createEmbeddedSecret(GatewayContext context,
                                                           String passwordString) throws SystemEncryptionServiceException {
    // encrypt data and create embeddedconfig
    Plaintext plaintext = Plaintext.fromString(passwordString, StandardCharsets.UTF_8);
    // Encryption errors are not caught here and reach the caller as
    // SystemEncryptionServiceException.
    JsonElement ciphertext = context.getSystemEncryptionService().encryptToJson(plaintext);
    return SecretConfig.embedded(ciphertext);
  }
}
