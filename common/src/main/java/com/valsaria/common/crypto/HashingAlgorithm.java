/*
 * Lists the supported SHA variants. Each pairs a display name with the algorithm names used to
 * look up its HMAC, its PBKDF2 key factory and its PBE Mac. fromName accepts either the dashed
 * display name or the constant name, and the static lists, built once at class load, expose those
 * same strings.
 */
package com.valsaria.common.crypto;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum HashingAlgorithm {

	SHA_1("SHA-1", "HMACSHA1", "PBKDF2WITHHMACSHA1", "PBEWITHHMACSHA1"),
	SHA_224("SHA-224", "HMACSHA224", "PBKDF2WITHHMACSHA224", "PBEWITHHMACSHA224"),
	SHA_256("SHA-256", "HMACSHA256", "PBKDF2WITHHMACSHA256", "PBEWITHHMACSHA256"),
	SHA_384("SHA-384", "HMACSHA384", "PBKDF2WITHHMACSHA384", "PBEWITHHMACSHA384"),
	SHA_512("SHA-512", "HMACSHA512", "PBKDF2WITHHMACSHA512", "PBEWITHHMACSHA512");
	
	private final static List<String> validEntries, validNames, validEnums;
	
	static {
		validEntries = Stream.concat(Arrays.stream(HashingAlgorithm.values()).map(ha -> ha.getName()),
				Arrays.stream(HashingAlgorithm.values()).map(Enum::toString)).collect(Collectors.toList());
		validNames = Arrays.stream(HashingAlgorithm.values()).map(HashingAlgorithm::getName).collect(Collectors.toList());
		validEnums = Arrays.stream(HashingAlgorithm.values()).map(Enum::toString).collect(Collectors.toList());
	}
	
	private String name, pbkdf2Name, pbeName, hmacName;
	
	/**
	 * Arguments come in the order name, hmacName, pbkdf2Name, pbeName, which differs from the
	 * field declaration order; the constant list above follows the argument order.
	 */
	private HashingAlgorithm(String name, String hmacName, String pbkdf2Name, String pbeName) {
		this.name = name;
		this.hmacName = hmacName;
		this.pbkdf2Name = pbkdf2Name;
		this.pbeName = pbeName;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getPbkdf2Name() {
		return pbkdf2Name;
	}
	
	public String getPbeName() {
		return pbeName;
	}
	
	public String getHmacName() {
		return hmacName;
	}
	
	public static HashingAlgorithm fromName(String name) {
		HashingAlgorithm ret = null;
		for(HashingAlgorithm ha : HashingAlgorithm.values()) {
			// Matching is case-sensitive: "SHA-256" and "SHA_256" both give SHA_256, while
			// "sha-256" or null give null.
			if(ha.getName().equals(name) || ha.toString().equals(name)) {
				ret = ha;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the shared static list itself, not a copy.
	 */
	public static List<String> getValidEntries() {
		return validEntries;
	}

	public static List<String> getValidNames() {
		return validNames;
	}

	public static List<String> getValidEnums() {
		return validEnums;
	}
}
