package com.valsaria.common.flowcal.cfx.history;

import com.valsaria.common.efm.device.EfmDeviceType;
import com.valsaria.common.util.StringUtils;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * <p>An abstract class representing a periodic history record in the Continuous
 * Flow Output Exchange (CFX) file format.</p>
 * 
 * <p>The class has three instance data attributes - "meterId" attribute 
 * (the meter identifier), "timestamp" attribute (the record timestamp
 * extracted from the buffer) and the "byteBuffer" attribute designated to
 * hold a buffer of bytes of the concrete record. Within the periodic history
 * record the "timestamp" attribute is extracted from the "byteBuffer"
 * attribute, and the meter ID passed as a parameter.</p>   
 */
public abstract class CfxPeriodicHistoryRecord implements Serializable {
	private static final long serialVersionUID = 1L;
    
	private static Logger logger = LoggerFactory
			.getLogger(CfxPeriodicHistoryRecord.class.getName());

	// CFX record data fields
	
	/**
     * The meter ID.
	 */
	private final String meterId;
	
	
	/**
     * The timestamp field number of seconds since Jan 1,, 1970, GMT, when the record 
     * was stored in EFM memory.
	 */
	private final int timestamp;
	
	
	/**
     * The record data byte buffer, rewound to position zero. 
	 */
	private transient ByteBuffer byteBuffer;
	
	/**
	 * Returns a new periodic history record created from the specified record.
	 */
	public static CfxPeriodicHistoryRecord getInstance(
			EfmDeviceType efmDeviceType, String meterId, com.valsaria.common.sparkplug.model.record.Record rec) {
		// Only Type 1 records are produced, regardless of the device type.
		return CfxPeriodicHistType1Record.getInstance(efmDeviceType, meterId, rec);
	}
	
	/**
	 * Returns a PeriodicHistoryRecord instance read from a file using specified
	 * file name and starting position measured from the beginning of the file.  
	 * 
	 * @param meterId The meter ID of the periodic history record.
	 * @param filePath The file path.
	 * @param phistStart The periodic history starting position in CFX file.
   	 * @return A PeriodicHistoryRecrod instance read from a file or null 
   	 * if the file doesn't exist or cannot be read.
	 */
	public static CfxPeriodicHistoryRecord getInstance(String meterId, String filePath, 
			int phistStart) {
			String errMsg =	StringUtils.join(new String[] {
				"Failed to create an instance of the ",
				CfxPeriodicHistoryRecord.class.getSimpleName(), 
				" class."}); 

			Path path = Paths.get(filePath);
			// Failures are logged and reported as null rather than thrown, so callers must check
			// for null.
			if (Files.exists(path) && !Files.isDirectory(path)) {
				CfxPeriodicHistoryRecord cfxPeriodicHistoryRecord = null;
				try (RandomAccessFile cfxRaf = new RandomAccessFile(filePath, 
						"r")) {
					// phistStart is an absolute byte offset. The record is read from there for
					// getSize() bytes.
					cfxRaf.seek(phistStart);
					cfxPeriodicHistoryRecord = CfxPeriodicHistType1Record.getInstance(
							meterId, cfxRaf);
				}
				catch (Exception e) {
					logger.error("{} Failed to read the {} file.", 
						errMsg, filePath, e);
				}
				return cfxPeriodicHistoryRecord;
			}
			else if (Files.exists(path)) {
				logger.error("{} The '{}' file is a directory.", 
						errMsg, filePath);
			}
			else {
				logger.error("{} The {} file doen't exist.", 
						errMsg, filePath);
			}
			return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses the buffer's whole backing array, independent of the current position,
		// as equality does.
		result = prime * result + ((meterId == null) ? 0 : meterId.hashCode());
		result = prime * result
				+ ((byteBuffer == null) ? 0 : Arrays.hashCode(byteBuffer.array()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CfxPeriodicHistoryRecord other = (CfxPeriodicHistoryRecord) obj;
		// Both records must have a non-null meterId. A non-null buffer must be array-backed; the
		// buffer may be null after deserialization, because it is transient.
		return meterId.equals(other.meterId) && (byteBuffer == null ? other.byteBuffer == null
				: other.byteBuffer != null && Arrays.equals(byteBuffer.array(), other.byteBuffer.array()));
	}
	


	/**
	 * Creates the record with the given meter ID and byte buffer and extracts
	 * the timestamp from the buffer.
	 */
	protected CfxPeriodicHistoryRecord(String meterId, ByteBuffer byteBuffer) {
		super();
		this.meterId = meterId;
		// The four timestamp bytes at offset 0 are copied into buf starting at index 0. This works
		// only because TIMESTAMP's offset is 0.
		byte[] buf = new byte[CfxPeriodicHistType1RecordField.TIMESTAMP.getSize()];
		byteBuffer.get(buf, CfxPeriodicHistType1RecordField.TIMESTAMP.getOffset(), 
				CfxPeriodicHistType1RecordField.TIMESTAMP.getSize());
		// The relative get advances the position, so the buffer is rewound to keep the invariant
		// that a stored buffer sits at position 0.
		byteBuffer.rewind();
		// BigInteger interprets buf as big-endian two's complement.
		this.timestamp = new BigInteger(buf).intValue();
		this.byteBuffer = byteBuffer;
	}

	
	/**
	 * @return The meterId.
	 */
	public String getMeterId() {
		return meterId;
	}

	/**
	 * @return The timestamp.
	 */
	public int getTimestamp() {
		return timestamp;
	}
	
	/**
	 * @return The byteBuffer.
	 */
    public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

    /**
	 * @param byteBuffer The byteBuffer.
	 */
	public void setByteBuffer(ByteBuffer byteBuffer) {
		// The timestamp is not recomputed, so a new buffer can disagree with getTimestamp().
		this.byteBuffer = byteBuffer;
	}
	
	/**
	 * Get the size of the CFX periodic record. 
	 * 
	 * @return the size of the CFX periodic record. 
	 */
	public abstract int getSize();
	
}
