/*
 * Encrypts and decrypts strings with AES-GCM under a key derived from a passphrase by PBKDF2, with
 * a fresh random salt and IV for each value. The instance methods use a fixed internal passphrase
 * and SHA-256, pass null straight through, and report failure as PasswordCryptoServiceException.
 * The static Aes256 pair takes the algorithm and password from the caller, logs failures and
 * returns null. Both routes share the private encrypt, decrypt and deriveKey, so a value can be
 * read only with the same hashing algorithm and passphrase it was written with.
 */
package com.valsaria.common.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reversible AES encryption of the passwords kept in configuration records, and AES-256 encryption of texts
 * shared between modules under a configured password. Encrypted values are Base64 of salt, IV and
 * ciphertext.
 */
public class PasswordCryptoService {

	private static Logger logger = LoggerFactory.getLogger(PasswordCryptoService.class.getName());

	/**
	 * GCM authenticates as it encrypts: doFinal appends a tag of TAG_BITS to the ciphertext, and
	 * decryption rejects any value whose bytes or key do not match that tag.
	 */
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int SALT_LENGTH = 16;
	/**
	 * The salt and IV lengths fix the layout of every value, so changing either makes values
	 * already written unreadable.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	/**
	 * The iteration count is part of key derivation, so changing it gives different keys for
	 * existing values.
	 */
	private static final int ITERATIONS = 10000;

	/**
	 * The passphrase the stored passwords' key is derived from.
	 */
	private static final String STORE_PASSPHRASE = PasswordCryptoService.class.getName();

	private static PasswordCryptoService instance;

	/**
	 * Used only by the instance encrypt; the static encryptAes256 creates a new SecureRandom on
	 * each call.
	 */
	private final SecureRandom random = new SecureRandom();

	private PasswordCryptoService() {
	}

	/**
	 * Creates the single instance lazily; synchronized so that concurrent first calls cannot
	 * create two.
	 */
	public static synchronized PasswordCryptoService getInstance() {
		if (instance == null) {
			instance = new PasswordCryptoService();
		}
		return instance;
	}

	public String encrypt(String plaintext) throws PasswordCryptoServiceException {
		if (plaintext == null) {
			return null;
		}
		try {
			return encrypt(HashingAlgorithm.SHA_256, plaintext, STORE_PASSPHRASE, random);
		} catch (GeneralSecurityException e) {
			throw new PasswordCryptoServiceException("Failed to encrypt", e);
		}
	}

	public String decrypt(String encrypted) throws PasswordCryptoServiceException {
		if (encrypted == null) {
			return null;
		}
		try {
			return decrypt(HashingAlgorithm.SHA_256, encrypted, STORE_PASSPHRASE);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new PasswordCryptoServiceException("Failed to decrypt", e);
		}
	}

	/**
	 * Whether the text is valid Base64, as every encrypted value is.
	 */
	public boolean isBase64Encoded(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		try {
			Base64.getDecoder().decode(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Whether the text is a value this service encrypted.
	 */
	public boolean isAESDecryptable(String text) throws NoSuchPaddingException, NoSuchAlgorithmException {
		// Throws the declared exceptions if the platform lacks the cipher, before the input is
		// looked at; the returned Cipher is not kept.
		Cipher.getInstance(CIPHER);
		// A plain password such as "changeme" is also valid Base64 (8 characters, 6 bytes), so
		// this check only screens out other text; the decrypt below then rejects it as shorter
		// than 28 bytes.
		if (!isBase64Encoded(text)) {
			return false;
		}
		try {
			// Succeeds only if the GCM tag checks under the stored key, so any altered byte, or a
			// value made by encryptAes256 with another password, gives false.
			decrypt(HashingAlgorithm.SHA_256, text, STORE_PASSPHRASE);
			return true;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Encrypts the text with an AES-256 key derived from the password by the algorithm's PBKDF2; returns
	 * null on failure.
	 */
	public static String encryptAes256(HashingAlgorithm algorithm, String text, String password) {
		try {
			return encrypt(algorithm, text, password, new SecureRandom());
		} catch (Exception e) {
			logger.error("Failed to encrypt with {}", algorithm, e);
			return null;
		}
	}

	/**
	 * Decrypts what encryptAes256 gave with the same algorithm and password; returns null on failure.
	 */
	public static String decryptAes256(HashingAlgorithm algorithm, String text, String password) {
		try {
			return decrypt(algorithm, text, password);
		} catch (Exception e) {
			logger.error("Failed to decrypt with {}", algorithm, e);
			return null;
		}
	}

	private static String encrypt(HashingAlgorithm algorithm, String text, String password, SecureRandom random)
			throws GeneralSecurityException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		// Each call derives a new key from the fresh salt, so PBKDF2 runs on every encryption.
		cipher.init(Cipher.ENCRYPT_MODE, deriveKey(algorithm, password, salt), new GCMParameterSpec(TAG_BITS, iv));
		byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The layout is salt (16 bytes), then IV (12), then ciphertext with its 16-byte tag;
		// "changeme" gives 16 + 12 + 8 + 16 = 52 bytes, or 72 Base64 characters.
		return Base64.getEncoder().encodeToString(
				ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length).put(salt).put(iv).put(cipherText)
						.array());
	}

	private static String decrypt(HashingAlgorithm algorithm, String text, String password)
			throws GeneralSecurityException {
		ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(text));
		// 28 bytes is the least the layout allows; at exactly 28 the ciphertext is empty, and
		// doFinal fails because there is no tag.
		if (buffer.remaining() < SALT_LENGTH + IV_LENGTH) {
			throw new GeneralSecurityException("Too short for an encrypted value");
		}
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		byte[] cipherText = new byte[buffer.remaining() - SALT_LENGTH - IV_LENGTH];
		buffer.get(salt).get(iv).get(cipherText);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, deriveKey(algorithm, password, salt), new GCMParameterSpec(TAG_BITS, iv));
		return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
	}

	private static SecretKey deriveKey(HashingAlgorithm algorithm, String password, byte[] salt)
			throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm.getPbkdf2Name());
		// 256 is the key length in bits, which gives an AES-256 key whatever the hashing
		// algorithm.
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		return new SecretKeySpec(key, "AES");
	}
}
