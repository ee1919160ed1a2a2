package com.valsaria.common.flowcal.cfx;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixed 79-byte CFX header; only the byte buffer holds state, and it is transient, so a
 * deserialized instance has a null buffer.
 */
public class CfxHeader implements Serializable{

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(CfxHeader.class.getName());

	private static final int SIZE = 79;

	private transient ByteBuffer byteBuffer;

	/**
	 * Creates and populates an instance of CfxHeader class
	 *
	 * @return
	 */
	public static CfxHeader getInstance() {

		// Version 8 and a default generator text.
		return getInstance(8, "Sample Works CFX File Generator V0.1");
	}

	/**
	 * Creates and populates an instance of CfxHeader class
	 *
	 * @param cfxVersion
	 * @param text
	 * @return
	 */
	public static CfxHeader getInstance(int cfxVersion, String text) {

		// Layout: bytes 0-75 text, zero-padded; byte 76 unused; byte 77 filler 26; byte 78 the
		// version. The version is cast to a byte, so only its low 8 bits are kept.
		ByteBuffer bb = ByteBuffer.allocate(SIZE);

		// Default values for CfxHeader
		int textLength = 76;
		// The limit counts characters, but getBytes uses the platform charset, so multi-byte
		// characters can pass 76 bytes and overflow the buffer.
		if (text.length() > textLength) {
			text = StringUtils.left(text, textLength);
		}
		bb.put(text.getBytes());

		bb.position(77);
		// Filler byte
		bb.put((byte) 26);
		bb.put((byte) cfxVersion);

		// Rewind so getByteBuffer readers start at offset 0; toFile uses array() and ignores
		// position.
		bb.rewind();

		return new CfxHeader(bb);
	}

	/**
	 * Reads and parses the CfxHeader component in the CFX file
	 * and returns an instance of CfxHeader class
	 *
	 * @param filePath
	 * @return CfxHeader
	 */
	public static CfxHeader getInstance(String filePath) {

		String errMsg = com.valsaria.common.util.StringUtils.join(new String[]{"Failed to create an instance of the ", CfxHeader.class.getSimpleName(), " class."});

		Path path = Paths.get(filePath);

		if (Files.exists(path) && !Files.isDirectory(path)) {

			CfxHeader cfxHeader = null;

			// Read the CfxHeader
			try (RandomAccessFile cfxRaf = new RandomAccessFile(filePath, "r");
				 FileChannel inChannel = cfxRaf.getChannel()) {

				ByteBuffer bb = ByteBuffer.allocate(SIZE);
				// A single read can fill fewer than 79 bytes from a short file; the rest stays
				// zero, and such a header is still accepted.
				inChannel.read(bb);
				bb.flip();

				cfxHeader = new CfxHeader(bb);
			} catch (Exception e) {
				logger.error("{} Failed to read the {} file.", errMsg, filePath, e);
			}

			return cfxHeader;
		} else if (Files.exists(path)) {
			logger.error("{} The '{}' file is a directory.", errMsg, filePath);
		} else {
			logger.error("{} The {} file doen't exist.", errMsg, filePath);
		}

		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((byteBuffer == null) ? 0 : Arrays.hashCode(byteBuffer.array()));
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
		CfxHeader other = (CfxHeader) obj;

		// We compare underlying byte arrays in case the parent logical conditions are false; the
		// buffer may be null after deserialization, because it is transient.
		return byteBuffer == null ? other.byteBuffer == null
				: other.byteBuffer != null && Arrays.equals(byteBuffer.array(), other.byteBuffer.array());
	}

	// Getters and setters

	/**
	 * Returns the CfxHeader size in bytes
	 *
	 * @return
	 */
	public static int getSize() {
		return SIZE;
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	private CfxHeader(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}
}
