/*
 * Copies values between fields of one SRecordInstance during record migration and logs what was or
 * was not copied. setEncodedPasswordField fills an empty encoded-password field from the password
 * field, and migrateField copies any field value under an optional only-if-empty rule.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.crypto.PasswordCryptoService;
import com.valsaria.common.crypto.PasswordCryptoServiceException;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class MigrationUtils {
	private static final Logger logger = LoggerFactory.getLogger(MigrationUtils.class.getName());

	public static void setEncodedPasswordField (SRecordInstance record,
												SFieldMeta passwordField,
												SFieldMeta encodedPasswordField) {
		/** If the encodedPasswordField is null, copy the password field into it
		 * to ensure we do not lose the password
		 */
		try {
			String password = record.getString(passwordField);
			String encodedPassword = record.getString(encodedPasswordField);
			// Only an empty target is filled; an existing encoded value or a null password leaves
			// the record untouched.
			if (password != null && encodedPassword == null) {
				PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
				String plaintextPassword;

				// The password may already be encrypted, in which case it is decrypted first.
				if (cryptoService.isAESDecryptable(password)) {
					// The plaintext, not the stored form, is what ends up in encodedPasswordField.
					plaintextPassword = cryptoService.decrypt(password);
				} else {
					plaintextPassword = password;
				}

				record.setString(encodedPasswordField, plaintextPassword);
			}
		} catch (PasswordCryptoServiceException e) {
			// A crypto failure is logged and the encoded field stays null, while missing cipher
			// support is rethrown unchecked by the next catch.
			logger.error("Error setting encoded password field '{}': ", encodedPasswordField.getFieldName(), e);
		} catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
	}

	public static void migrateField (SRecordInstance record, SFieldMeta fromField, SFieldMeta toField) {
		migrateField(record, fromField, toField, false);
	}

	public static void migrateField (SRecordInstance record, SFieldMeta fromField, SFieldMeta toField, boolean onlyIfNull) {
		Object fromValue = record.getObject(fromField);
		Object toValue = record.getObject(toField);

		// A null source never overwrites the target. For example, with from "a" and to "b", an
		// onlyIfNull of false makes the target "a", while an onlyIfNull of true leaves it "b".
		if (fromValue != null && (!onlyIfNull || toValue == null)) {
			logger.info("Migrating Field {}::{} to {}::{}", fromField.getFieldName(), fromValue, toField.getFieldName(), toValue);
			record.setObject(toField, fromValue);
			return;
		}
		logger.info("Not Migrating Field {}::{} to {}::{}", fromField.getFieldName(), fromValue, toField.getFieldName(), toValue);
	}
}
