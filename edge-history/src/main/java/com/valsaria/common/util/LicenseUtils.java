/*
 * Static helpers around license4j. validateLicense and validateLicenseWithCustomHardwareId check a
 * license string against the fixed public key, product id, edition and version constants; they
 * return the License or throw InvalidLicenseCirrusException. isLicenseActive then reads that
 * License's activation status, and displayLicense dumps its fields at trace level. The two manual
 * methods send a license4j request string to a remote service as a URL-encoded form POST and read
 * the plain-text reply: activation returns the body text, deactivation returns whether the body
 * reports completion. No state is kept between calls apart from the shared constants and logger.
 */
package com.valsaria.common.util;

import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidLicenseCirrusException;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtils {

	final static Logger logger = LoggerFactory.getLogger(LicenseUtils.class);

	/**
	 * Endpoints that manuallyActivateLicense and manuallyDeactivateLicense post to; changing one
	 * moves only that flow.
	 */
	public final static String ACTIVATE_URL = "https://license.vendor.example/algas/manualactivate";
	public final static String DEACTIVATE_URL = "https://license.vendor.example/algas/manualdeactivate";

	/**
	 * The product id, edition and version below are passed to both validate methods along with
	 * PUBLIC_KEY, so changing any of them changes which license strings validate.
	 */
	public final static String PRODUCT_ID = "chariot-mqtt-server";

	/**
	 * Key material handed to LicenseValidator as written, embedded newlines included; any edit
	 * changes the key that both validation methods use.
	 */
	public final static String PUBLIC_KEY = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
			"072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" +
			"004aaa1496a17f24e761459f701d9d090e8ef96c9412d79373cf5d11b1fG\n" +
			"82010a02820101008ee5dc864ffe6ad8ced1c76e12632c6ee74f7e27f787\n" +
			"2ffd7c61958b831838a3e108783b8dd52e23bd25499ff6f6de1bed8c22ff\n" +
			"c4e3a29f57f6c31df3083883a82576090158095d3ea32039e218552c1265\n" +
			"36c5a173f1f2ad35af2903RSA4204813SHA512withRSAffcf85ec8912d05\n" +
			"544fac113265771b3fe31e419a8f2959435e596dacf7d3d9858f05565a2b\n" +
			"2a50788067ab4e8075a17bed152c231e2d9fcc30591c5316c63eafefba91\n" +
			"36eaac59704a477e2390b402f26bfc5f142837c1a2ded6b1d8b06b651b37\n" +
			"70f3f882b99697d7d66ac42fb917b78dde188fb0808c059262bbfb65685d\n" +
			"94e5330c5706ce03237fdfa09f5d69ee28b7c5902231a2ca348b53103c9d\n" +
			"e936a7427c7410203010001";

	public final static String LICENSE_EDITION_STANDARD = "standard";

	public final static String PRODUCT_VERISON_2_X = "2.x";

	/**
	 * Writes to the logger passed in, not the class logger, and only when trace is enabled, so
	 * none of the getters run otherwise; two of them compute against the current date. The license
	 * must be non-null whenever trace is on.
	 */
	public static void displayLicense(Logger logger, License license) {

		if (logger.isTraceEnabled()) {
			logger.trace("license.getFloatingLicenseServerVersion(): {}",
					license.getFloatingLicenseServerVersion());
			logger.trace("license.getLicenseActivationDaysRemaining(): {}",
					license.getLicenseActivationDaysRemaining(new Date()));
			logger.trace("license.getLicenseActivationPeriod(): {}",
					license.getLicenseActivationPeriod(new Date()));
			logger.trace("license.getLicenseString(): {}",
					license.getLicenseString());

			logger.trace("license.getManualActivationRequestString(): {}",
					license.getManualActivationRequestString());
			logger.trace("license.getManualDeactivationRequestString(): {}",
					license.getManualDeactivationRequestString());

			logger.trace("license.getPublicKey(): {}", license.getPublicKey());
			logger.trace("license.getUseCountAllowed(): {}",
					license.getUseCountAllowed());
			logger.trace("license.getUseTimeCurrent(): {}",
					license.getUseTimeCurrent());

			logger.trace("license.getUsedModificationKeys(): {}",
					license.getUsedModificationKeys());
			logger.trace("license.getUseTimeCurrent(): {}",
					license.getUseTimeCurrent());
			logger.trace("license.getUseTimeLimitAllowed(): {}",
					license.getUseTimeLimitAllowed());

			logger.trace("license.getActivationStatus(): {}",
					license.getActivationStatus());
			logger.trace("license.getLicenseKey(): {}",
					license.getLicenseKey());
			logger.trace("license.getLicenseText(): {}",
					license.getLicenseText());
			logger.trace("license.getModificationStatus(): {}",
					license.getModificationStatus());
			logger.trace("license.getValidationStatus(): {}",
					license.getValidationStatus());
		}
	}

	/**
	 * Posts the request string as form field linfo with action activate, plus fields ct and fn,
	 * and returns the response body unchanged when the status is 200. A non-200 status or a null
	 * body is logged and then thrown as INVALID_ARGUMENT, so the return value is never null.
	 */
	public static String manuallyActivateLicense(String manualActivationRequestString) throws CirrusException {

		try {
			HttpClient httpclient = HttpClientBuilder.create().build();
			HttpPost httpPost = new HttpPost(ACTIVATE_URL);
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

			postParameters.add(new BasicNameValuePair("linfo",
					manualActivationRequestString));
			postParameters
					.add(new BasicNameValuePair("ct", "text/plain"));
			postParameters.add(new BasicNameValuePair("fn",
					"license.lic"));
			postParameters.add(new BasicNameValuePair("action",
					"activate"));

			// Encode the Parameters
			httpPost.setEntity(
					new UrlEncodedFormEntity(postParameters, "UTF-8"));

			// Execute the request
			HttpResponse response = httpclient.execute(httpPost);

			// A missing status line counts as a failed reply rather than raising an exception.
			if (response.getStatusLine() != null && 200 == response.getStatusLine().getStatusCode()) {
				HttpEntity httpEntity = response.getEntity();
				String licenseText = EntityUtils.toString(httpEntity);

				if (licenseText != null) {
					return licenseText;
				} else {
					logger.error("Failed to get a valid activation code");
				}

			} else {
				logger.error("Failed to get a valid repsonse from the activation server: {}", response);
			}
		} catch (Exception e) {
			// Request, encoding and body-read errors all end up here as INTERNAL_ERROR; the
			// INVALID_ARGUMENT throw below is reached only when the exchange completed but gave no
			// usable body.
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}

		throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Activation Failed");
	}

	/**
	 * Posts the request string as linfo with action mdeactivate and returns true only when a 200
	 * response body, trimmed of surrounding whitespace, equals DEACTIVATION_COMPLETED. Any other
	 * body or status is logged and returns false, so callers must check the result; exceptions are
	 * thrown as INTERNAL_ERROR.
	 */
	public static boolean manuallyDeactivateLicense(String manualDeactivationRequestString) throws CirrusException {
		try {
			HttpClient httpclient = HttpClientBuilder.create().build();
			HttpPost httpPost = new HttpPost(DEACTIVATE_URL);
			List<NameValuePair> postParameters = new ArrayList<>();

			postParameters.add(
					new BasicNameValuePair("linfo",
							manualDeactivationRequestString));
			postParameters.add(
					new BasicNameValuePair("action",
							"mdeactivate"));

			// Encode the Parameters
			httpPost.setEntity(
					new UrlEncodedFormEntity(postParameters, "UTF-8"));

			// Execute the request
			HttpResponse response = httpclient.execute(httpPost);

			if (response.getStatusLine() != null && 200 == response.getStatusLine().getStatusCode()) {
				HttpEntity httpEntity = response.getEntity();
				String deactivationCode = EntityUtils.toString(httpEntity);

				// The raw body is logged at info before the comparison, so an unexpected reply is
				// visible without trace logging.
				logger.info("DEACTIVATION Response: [{}]", deactivationCode);

				if ("DEACTIVATION_COMPLETED".equals(deactivationCode.trim())) {
					logger.info("License deactivation completed successfully");
					return true;
				} else {
					logger.error("Failed to get a valid deactivation code");
				}
			} else {
				logger.error("Failed to get a valid repsonse from the deactivation server: {}", response);
			}
		} catch (Exception e) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
		}

		return false;
	}

	/**
	 * A null license counts as inactive. Only ACTIVATION_COMPLETED and ACTIVATION_NOT_REQUIRED
	 * return true; every other activation status returns false.
	 */
	public static boolean isLicenseActive(License license) {

		if (license == null) {
			return false;
		} else {
			switch (license.getActivationStatus()) {
			case ACTIVATION_COMPLETED:
			case ACTIVATION_NOT_REQUIRED:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Returns the License only when its validation status is LICENSE_VALID. Any other status is
	 * logged at warn and thrown inside InvalidLicenseCirrusException, which carries the License
	 * itself. The two trailing nulls are passed to the validator unchanged.
	 */
	public static License validateLicense(String licenseStringToValidate) throws InvalidLicenseCirrusException {

		License license = LicenseValidator.validate(licenseStringToValidate,
				PUBLIC_KEY,
				PRODUCT_ID,
				LICENSE_EDITION_STANDARD,
				PRODUCT_VERISON_2_X, null, null);

		if (!ValidationStatus.LICENSE_VALID.equals(license.getValidationStatus())) {
			logger.warn("License Validation Failed: {}", license.getValidationStatus());
			// The message is the prefix joined with the status, the same status that can be read
			// from the carried License.
			throw new InvalidLicenseCirrusException(license, StringUtils.join("License Validation Failed: ", license.getValidationStatus()));
		}

		return license;
	}
	
	/**
	 * Runs the same checks as validateLicense, with customHardwareId also handed to the validator.
	 * A failure is handled the same way, with its own log text and message prefix.
	 */
	public static License validateLicenseWithCustomHardwareId(String licenseStringToValidate, String customHardwareId) throws InvalidLicenseCirrusException {

		License license = LicenseValidator.validateWithCustomHardwareID(licenseStringToValidate,
				PUBLIC_KEY,
				PRODUCT_ID,
				LICENSE_EDITION_STANDARD,
				PRODUCT_VERISON_2_X,
				customHardwareId,
				null, null);

		if (!ValidationStatus.LICENSE_VALID.equals(license.getValidationStatus())) {
			logger.warn("License Validation With Custom HW ID Failed: {}", license.getValidationStatus());
			throw new InvalidLicenseCirrusException(license, StringUtils.join("License Validation Validation With Custom HW ID Failed: ", license.getValidationStatus()));
		}

		return license;
	}
}
