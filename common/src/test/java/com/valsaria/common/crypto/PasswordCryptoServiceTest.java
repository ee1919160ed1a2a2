/*
 * Tests the service's round trips and failure handling for stored passwords and for shared texts,
 * and the signature checks of CryptoService under the chosen HashingAlgorithm.
 */
package com.valsaria.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class PasswordCryptoServiceTest {

	private final PasswordCryptoService service = PasswordCryptoService.getInstance();

	@Test
	void storedPasswordRoundTripsAndIsRecognised() throws Exception {
		String encrypted = service.encrypt("changeme");
		assertNotEquals("changeme", encrypted);
		assertNotEquals(encrypted, service.encrypt("changeme"), "each encryption draws a fresh salt and IV");
		// Decryption reads the salt and IV back out of the value, so either of the two encryptions
		// recovers the text.
		assertEquals("changeme", service.decrypt(encrypted));
		assertTrue(service.isAESDecryptable(encrypted));
		assertFalse(service.isAESDecryptable("changeme"), "a plain password is not taken for an encrypted one");
		assertNull(service.encrypt(null));
		assertNull(service.decrypt(null));
	}

	@Test
	void tamperedOrPlainValuesFailToDecrypt() throws Exception {
		byte[] bytes = Base64.getDecoder().decode(service.encrypt("secret"));
		// The last byte lies in the GCM tag, so flipping one of its bits makes authentication fail
		// in both calls below.
		bytes[bytes.length - 1] ^= 1;
		String tampered = Base64.getEncoder().encodeToString(bytes);
		assertFalse(service.isAESDecryptable(tampered));
		assertThrows(PasswordCryptoServiceException.class, () -> service.decrypt(tampered));
		// The space and the exclamation mark are outside the Base64 alphabet, so decoding throws
		// IllegalArgumentException, which decrypt wraps.
		assertThrows(PasswordCryptoServiceException.class, () -> service.decrypt("not base64!"));
		// Valid Base64, but shorter than the 28 bytes of salt and IV.
		assertThrows(PasswordCryptoServiceException.class, () -> service.decrypt("c2hvcnQ="), "too short");
	}

	@Test
	void sharedTextsNeedTheSamePasswordAndAlgorithm() {
		String encrypted = PasswordCryptoService.encryptAes256(HashingAlgorithm.SHA_512, "payload", "pw");
		assertEquals("payload", PasswordCryptoService.decryptAes256(HashingAlgorithm.SHA_512, encrypted, "pw"));
		assertNull(PasswordCryptoService.decryptAes256(HashingAlgorithm.SHA_512, encrypted, "other"));
		// The right password with SHA-256 in place of SHA-512 derives a different key, so the tag
		// check fails and null is returned.
		assertNull(PasswordCryptoService.decryptAes256(HashingAlgorithm.SHA_256, encrypted, "pw"));
	}

	@Test
	void signaturesValidateOnlyWithTheSigningPassword() throws Exception {
		CryptoService crypto = CryptoService.createService(HashingAlgorithm.fromName("SHA-256"));
		String signature = crypto.computeSignature("pw", "data");
		assertTrue(crypto.validateSignature("pw", "data", signature));
		assertFalse(crypto.validateSignature("other", "data", signature));
		assertFalse(crypto.validateSignature("pw", "changed", signature));
		// Accepts the underscore form of the name, and returns null for a name it does not know.
		assertEquals(HashingAlgorithm.SHA_1, HashingAlgorithm.fromName("SHA_1"));
		assertNull(HashingAlgorithm.fromName("MD5"));
	}
}
