package com.valsaria.common.crypto;

/**
 * Checked exception for password crypto failures, carrying a wrapped exception, a message, or
 * both.
 */
public class PasswordCryptoServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordCryptoServiceException(Exception exception){
		super(exception);
	}
	
	public PasswordCryptoServiceException(String message, Exception exception){
		super(message, exception);
	}
	
	public PasswordCryptoServiceException(String message){
		super(message);
	}
}
