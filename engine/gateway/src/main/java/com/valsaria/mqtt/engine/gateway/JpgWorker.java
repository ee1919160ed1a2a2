/*
 * Handles one received JPEG for a field unit device by marking the device online, uploading the
 * image bytes to an S3 bucket under a timestamped key and making the object public-read. After a
 * successful upload it writes the object's URL into register 49001 and raises the picture count in
 * register 40101 by one. The upload and register updates run only when s3client is non-null, while
 * the online flag is set either way.
 */
package com.valsaria.mqtt.engine.gateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.valsaria.mqtt.common.model.JpegImageTag;
import com.valsaria.mqtt.common.model.bed.RegisterDataType;
import com.valsaria.mqtt.common.sparkplug.UnknownMetricException;
import com.valsaria.mqtt.engine.gateway.bed.FieldUnitDevice;
import com.inductiveautomation.ignition.common.model.values.QualityCode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JpgWorker implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(JpgWorker.class.getName());
	private FieldUnitDevice fieldUnit;
	private JpegImageTag imageTag;
	private AmazonS3 s3client;
	private AWSCredentialsProvider awsCredentials;
	private String s3BucketName = "demo";
	/**
	 * The public URL is this prefix followed by the key, so it has to point at the same bucket as
	 * s3BucketName.
	 */
	private String s3Url = "https://s3.amazonaws.com/demo/";
    /**
     * Formats the date, a literal T, then hour, minute and second joined by hyphens. The
     * constructor switches it to UTC.
     */
    public SimpleDateFormat formatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");		
	
	public JpgWorker(FieldUnitDevice fieldUnit, JpegImageTag imageTag) {
		this.fieldUnit = fieldUnit;
		this.imageTag = imageTag;
		this.formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	@Override
	public void run() {
		logger.info("Processing Image Queue....");
		fieldUnit.setOnline(true);
		Date logDateTime = new Date(System.currentTimeMillis());
		String dateTime = formatUTC.format(logDateTime);
		// No separator is placed between the field unit name and the timestamp, e.g. director D
		// and unit F give D/F followed directly by the stamp and .jpg.
		String keyName = imageTag.getDirectorName() + "/" + imageTag.getFieldUnitName() + dateTime + ".jpg";
		if (s3client != null) {
			try {
		        logger.info("Uploading a new object to S3 from a file");
		        InputStream stream = new ByteArrayInputStream(imageTag.getImage());
		        ObjectMetadata meta = new ObjectMetadata();
		        // The length comes from the byte array, so S3 is told the exact upload size before
		        // the stream is read.
		        meta.setContentLength(imageTag.getImage().length);
		        meta.setContentType("image/jpeg");
		        s3client.putObject(s3BucketName, keyName, stream, meta);
		        // The ACL is set after putObject, so if this call fails the object stays uploaded
		        // but not public and the register updates are skipped.
		        s3client.setObjectAcl(s3BucketName, keyName, CannedAccessControlList.PublicRead);
	        	// Update BED register and set the register value to the picture URL
		        String picUrl = s3Url + keyName;
	        	fieldUnit.updateRegisterValues(49001, picUrl, RegisterDataType.STRING256, QualityCode.Good, new Date());

	        	// Increment the photo count
	        	int currentPicCount = Integer.valueOf(fieldUnit.getRegisterValue("40101")) + 1;
	        	// The new count is the register's current value parsed as an integer plus one. A
	        	// missing or non-numeric value makes Integer.valueOf throw NumberFormatException,
	        	// which none of the catches below handle, and by then register 49001 has already
	        	// been updated.
	        	fieldUnit.updateRegisterValues(40101, String.valueOf(currentPicCount), RegisterDataType.UINT32, QualityCode.Good, new Date());
	        	logger.info("Processed Image - {} Picture size = {}", picUrl, imageTag.getImage().length);
			} catch (AmazonServiceException ase) {
		        // Service exceptions mean S3 answered with an error, so its status, error code,
		        // type and request id are logged. Client exceptions cover failures where no
		        // service response was received.
		        logger.error("Rejected with an error", ase);
		        logger.error(" Error Message:    {}", ase.getMessage());
		        logger.error(" HTTP Status Code: {}", ase.getStatusCode());
		        logger.error(" AWS Error Code:   {}", ase.getErrorCode());
		        logger.error(" Error Type:       {}", ase.getErrorType());
		        logger.error(" Request ID:       {}", ase.getRequestId());
		    } catch (AmazonClientException ace) {
		        logger.error("Rejected with internal error", ace);
		    } catch (UnknownMetricException me) {
		    	logger.error("Failed to update register values", me);
		    }
		}
	}
}
