/*
 * Signs a string with a password. The factory stretches the password and a salt into a key, that
 * key initialises the Mac, and the result is the Base64 Mac output followed by the Base64 salt.
 * Validation reads the salt back from the end of the signature, recomputes the signature and
 * compares the two strings. Every path ends in the byte-array computeSignature, which
 * re-initialises the one Mac held by the instance on each call.
 */
package com.valsaria.common.crypto;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoService {

	private static Logger logger = LoggerFactory.getLogger(CryptoService.class.getName());
	
	private SecretKeyFactory secretKeyFactory;
	private Mac hmac;
	
	/**
	 * Both lookups throw NoSuchAlgorithmException when no provider offers the name, and
	 * createService turns that into a null result.
	 */
	private CryptoService(HashingAlgorithm algorithm) throws NoSuchAlgorithmException {
		this.secretKeyFactory = SecretKeyFactory.getInstance(algorithm.getPbkdf2Name());
		this.hmac = Mac.getInstance(algorithm.getPbeName());
	}
	
	public String computeSignature(String password, String data) throws GeneralSecurityException {
    	// Each call draws a fresh 8-byte salt, so two signatures of the same data differ, and only
    	// validateSignature, which reads the salt back, can check them.
    	SecureRandom srandom = new SecureRandom();
    	byte[] salt = new byte[8];
    	srandom.nextBytes(salt);
    	return computeSignature(password, salt, data);
	}
	
	protected String computeSignature(String password, String salt, String data) throws GeneralSecurityException {
		Base64.Decoder decoder = Base64.getDecoder();
		// Throws IllegalArgumentException when the salt string is not valid Base64.
		byte[] decodedSalt = decoder.decode(salt);
		return computeSignature(password, decodedSalt, data);
	}
	
	public String computeSignature(String password, byte[] salt, String data) throws GeneralSecurityException {
		
		Base64.Encoder encoder = Base64.getEncoder();
		String encodedSalt = encoder.encodeToString(salt);
		
    	logger.trace("Salt :          {}", toHexString(salt));
    	logger.trace("Salt (encoded): {}", encodedSalt);
    	logger.trace("Data: {}", data);
		
        // 10000 PBKDF2 iterations yielding a 128-bit key; changing either value makes every stored
        // signature fail validation.
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 128);
        SecretKey key = secretKeyFactory.generateSecret(spec);
        hmac.init(key);
        String hash = encoder.encodeToString(hmac.doFinal(data.getBytes()));
        // The salt goes last so validateSignature can slice it off. With SHA-256, the 32-byte Mac
        // encodes to 44 characters and the 8-byte salt to 12, giving 56 in all.
        return hash + encodedSalt;
	}
	
	public boolean validateSignature(String password, String data, String signature) throws GeneralSecurityException {
		
		// The last 12 characters hold the Base64-encoded 8-byte salt
		String encodedSalt = signature.substring(signature.length() - 12, signature.length());
		Base64.Decoder decoder = Base64.getDecoder();
		byte[] salt = decoder.decode(encodedSalt);
		return validateSignature(password, salt, data, signature);
	}

	public boolean validateSignature(String password, byte[] salt, String data, String signature) throws GeneralSecurityException {
		
		String newSignature = computeSignature(password, salt, data);
        logger.trace("Validating signature {} == {}", newSignature, signature);
        return newSignature.equals(signature);
	}
	
	/**
	 * Returns null instead of throwing when the algorithm is unavailable, so callers must check
	 * the result.
	 */
	public static CryptoService createService(HashingAlgorithm algorithm) {
		CryptoService ret = null;
		try {
			ret = new CryptoService(algorithm);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Error creating CryptoService", e);
		}
		return ret;
	}
	
	public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
          // Negative bytes print unsigned with five characters per byte, trailing space included,
          // so {0x0A, -1} gives "0x0A 0xFF ".
          sb.append(String.format("0x%02X ", b));
        }
        return sb.toString();
    }
}
