/*
 * Holds the SIZE-byte block at the end of a file, either read from the file's last bytes or built
 * from a CfxConfig, and decodes it back into CfxConfig entries. Building and decoding walk every
 * CfxTerminatorField and set the buffer to each field's offset. Text is stored as its bytes, and
 * integers and times as 1, 2 or 4 little-endian bytes. Boolean config entries are written as the
 * text Y or N. Each per-field step rewinds the buffer, so position 0 holds between calls.
 */
package com.valsaria.common.flowcal.cfx;

import com.valsaria.common.util.StringUtils;

import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfxTerminator implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxTerminator.class.getName());

    private static final int SIZE = 395;

    private transient ByteBuffer byteBuffer;

    /**
     * Starts from a zero-filled block, so bytes that no field writes, including fields of data
     * types the writer skips, stay 0.
     */
    public static CfxTerminator getInstance(CfxConfig cfxConfig) {
        ByteBuffer bb = ByteBuffer.allocate(SIZE);

        for (CfxTerminatorField cfxTerminatorField : CfxTerminatorField.values()) {
            putCfxTerminatorField(cfxTerminatorField, cfxConfig, bb);
        }

        bb.rewind();

        return new CfxTerminator(bb);
    }

    /**
     * Returns null, with the reason logged, for a missing path, a directory or a failed read. A
     * file shorter than 395 bytes gives a negative read position, which FileChannel.read rejects
     * with IllegalArgumentException, so that case also ends in null.
     */
    public static CfxTerminator getInstance(String filePath) {
        String errMsg = StringUtils.join(new String[]{ "Failed to create an instance of the ",
                CfxTerminator.class.getSimpleName(), " class." });

        Path path =  Paths.get(filePath);
        if (Files.exists(path) && !Files.isDirectory(path)) {
            CfxTerminator cfxTerminator = null;
            try (RandomAccessFile cfxRaf = new RandomAccessFile(filePath, "r");
                 FileChannel inChannel = cfxRaf.getChannel()) {
                ByteBuffer bb = ByteBuffer.allocate(SIZE);
                // the terminator occupies the last SIZE bytes of the file
                inChannel.read(bb, cfxRaf.length() - SIZE);
                // flip sets the limit to the number of bytes read, normally 395, and the position
                // to 0.
                bb.flip();
                cfxTerminator = new CfxTerminator(bb);
            } catch (Exception e) {
                logger.error("{} Failed to read the {} file.", errMsg, filePath, e);
            }
            return cfxTerminator;
        } else {
            if (Files.exists(path)) {
                logger.error("{} The '{}' file is a directory.", errMsg, filePath);
            } else {
                logger.error("{} The {} file doen't exist.", errMsg, filePath);
            }
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the whole backing array, independent of the position, as equals compares it.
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
        CfxTerminator other = (CfxTerminator) obj;
        // The buffer may be null after deserialization, because it is transient.
        return byteBuffer == null ? other.byteBuffer == null
                : other.byteBuffer != null && Arrays.equals(byteBuffer.array(), other.byteBuffer.array());
    }

    /**
     * Decodes every terminator field into cfxConfig through setCfxConfigField; with no buffer it
     * returns at once and cfxConfig stays as it was.
     */
    public void updateCfxConfig(CfxConfig cfxConfig) {
        if (byteBuffer == null) return;

        byteBuffer.rewind();

        for (CfxTerminatorField cfxTerminatorField : CfxTerminatorField.values()) {
            setCfxConfigField(cfxTerminatorField, cfxConfig);
        }
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    /**
     * Writes one cfxConfig entry into the buffer at the field's offset, the reverse of
     * setCfxConfigField. Casting an Object to a primitive unboxes only its own wrapper, so integer
     * entries must be exactly Byte, Short or Integer for sizes 1, 2 and 4. Unlike the builder
     * there is no default fallback, so a null entry for a text or integer field throws
     * NullPointerException.
     */
    public void setCfxTerminatorField(CfxTerminatorField cfxTerminatorField, CfxConfig cfxConfig) {
        Object value = cfxConfig.getCfxConfigEntry(cfxTerminatorField);
        // Booleans are turned into Y or N before the type switch, so they take the text path.
        if (value instanceof Boolean) {
            value = (boolean) value ? "Y" : "N";
        }

        byteBuffer.position(cfxTerminatorField.getOffset());

        switch (cfxTerminatorField.getDataType()) {
            case ALPHA:
            case ALPHA_Z:
                byteBuffer.put(((String) value).getBytes());
                break;

            case INTEGER:
            case TIME:
                if (cfxTerminatorField.getSize() == 1) {
                    byteBuffer.put((byte) value);
                } else if (cfxTerminatorField.getSize() == 2) {
                    byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) value);
                } else if (cfxTerminatorField.getSize() == 4) {
                    byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt((int) value);
                }
                break;

            default:
                break;
        }

        byteBuffer.rewind();
    }

    private CfxTerminator(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    /**
     * Decodes one field: text becomes a String of all its bytes, and integers and times become
     * Byte, Short or Integer by size; other types and sizes hand null to cfxConfig.
     */
    private void setCfxConfigField(CfxTerminatorField cfxTerminatorField, CfxConfig cfxConfig) {
        Object value = null;

        byteBuffer.position(cfxTerminatorField.getOffset());

        switch (cfxTerminatorField.getDataType()) {
            case ALPHA:
            case ALPHA_Z:
                byte[] buf = new byte[cfxTerminatorField.getSize()];
                byteBuffer.get(buf);
                value = new String(buf);
                break;

            case INTEGER:
            case TIME:
                if (cfxTerminatorField.getSize() == 1) {
                    value = byteBuffer.get();
                } else if (cfxTerminatorField.getSize() == 2) {
                    value = byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getShort();
                } else if (cfxTerminatorField.getSize() == 4) {
                    value = byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getInt();
                }
                break;

            default:
                break;
        }

        byteBuffer.rewind();

        cfxConfig.setCfxConfigEntry(value, cfxTerminatorField);
    }

    /**
     * Uses the config entry and falls back to the field default only when the entry is null; data
     * types other than text, integer and time write nothing.
     */
    private static void putCfxTerminatorField(CfxTerminatorField cfxTerminatorField, CfxConfig cfxConfig, ByteBuffer bb) {
        Object fieldConfigValue = cfxConfig.getCfxConfigEntry(cfxTerminatorField);
        if (fieldConfigValue instanceof Boolean) {
            fieldConfigValue = (boolean) fieldConfigValue ? "Y" : "N";
        }

        bb.position(cfxTerminatorField.getOffset());

        switch (cfxTerminatorField.getDataType()) {
            case ALPHA:
            case ALPHA_Z:
                if (fieldConfigValue != null) {
                    putCfxTerminatorAlphaField(fieldConfigValue, bb);
                } else {
                    putCfxTerminatorAlphaField(cfxTerminatorField, bb);
                }
                break;

            case INTEGER:
            case TIME:
                if (fieldConfigValue != null) {
                    putCfxTerminatorIntegerField(cfxTerminatorField, fieldConfigValue, bb);
                } else {
                    putCfxTerminatorIntegerField(cfxTerminatorField, bb);
                }
                break;
        }

        bb.rewind();
    }

    private static void putCfxTerminatorAlphaField(Object fieldConfigValue, ByteBuffer bb) {
        bb.put(((String) fieldConfigValue).getBytes());
    }

    /**
     * Writes the default string, or a single zero byte when there is none.
     */
    private static void putCfxTerminatorAlphaField(CfxTerminatorField cfxTerminatorField, ByteBuffer bb) {
        if (cfxTerminatorField.getDfltValue() != null) {
            bb.put(((String) cfxTerminatorField.getDfltValue()).getBytes());
        } else {
            bb.put((byte) 0);
        }
    }

    /**
     * fieldConfigValue must be a Byte, Short or Integer that matches the field size, as in
     * setCfxTerminatorField.
     */
    private static void putCfxTerminatorIntegerField(CfxTerminatorField cfxTerminatorField, Object fieldConfigValue, ByteBuffer bb) {
        if (cfxTerminatorField.getSize() == 1) {
            bb.put((byte) fieldConfigValue);
        } else if (cfxTerminatorField.getSize() == 2) {
            bb.order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) fieldConfigValue);
        } else if (cfxTerminatorField.getSize() == 4) {
            bb.order(ByteOrder.LITTLE_ENDIAN)
                .putInt((int) fieldConfigValue);
        }
    }

    /**
     * With no default, 1-byte fields get 0, and 2- and 4-byte fields get -32000, stored as
     * little-endian bytes 00 83 and 00 83 FF FF.
     */
    private static void putCfxTerminatorIntegerField(CfxTerminatorField cfxTerminatorField, ByteBuffer bb) {
        if (cfxTerminatorField.getDfltValue() != null) {
            if (cfxTerminatorField.getSize() == 1) {
                bb.put((byte) cfxTerminatorField.getDfltValue());
            } else if (cfxTerminatorField.getSize() == 2) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) cfxTerminatorField.getDfltValue());
            } else if (cfxTerminatorField.getSize() == 4) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) cfxTerminatorField.getDfltValue());
            }
        } else {
            if (cfxTerminatorField.getSize() == 1) {
                bb.put((byte) 0);
            } else if (cfxTerminatorField.getSize() == 2) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) -32000);
            } else if (cfxTerminatorField.getSize() == 4) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(-32000);
            }
        }
    }
}
