/*
 * Holds one meter's configuration as a SIZE-byte block, either read from a file starting at byte
 * OFFSET or built from a record. Building walks every CfxMeterConfigField, moves the buffer to
 * that field's offset, and writes the record value or the field default in the form its data type
 * selects. The field at offset 0 is the exception and takes the meter number. Reading goes the
 * other way, decoding one field at a time into a CfxConfig. The getters and the builder rewind the
 * shared buffer when they finish, so position 0 holds between calls.
 */
package com.valsaria.common.flowcal.cfx;

import com.valsaria.common.efm.record.model.MeterType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.util.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixed-size binary meter configuration block backed by a ByteBuffer; SIZE bytes read from a file
 * at OFFSET or built from a record. The buffer is transient and is written out by writeObject and
 * restored by readObject.
 */
public class CfxMeterConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(CfxMeterConfig.class.getName());

    /**
     * Byte position in the file where the block begins; getInstance(String) reads from here.
     */
    public final static int OFFSET = 79;
    private static final int SIZE = 1020;

    /**
     * ByteBuffer does not implement Serializable, so its contents have to travel through
     * writeObject and readObject.
     */
    private transient ByteBuffer byteBuffer;

    /**
     * ByteBuffer.allocate zero-fills the block, so bytes no field writes, and the tail of a field
     * written short, stay 0. Each field sets the position to its own offset, so the enum's order
     * does not decide where bytes land.
     */
    public static CfxMeterConfig getInstance(int meterNumber,
            com.valsaria.common.sparkplug.model.record.Record record) {
        ByteBuffer bb = ByteBuffer.allocate(SIZE);

        for (CfxMeterConfigField meterConfigField : CfxMeterConfigField.values()) {
            bb.position(meterConfigField.getOffset());
            // The offset-0 field gets the decimal digits of meterNumber instead of a record value;
            // for meter 12 the bytes are '1' and '2', followed by zeros.
            if (meterConfigField.getOffset() == 0) {
                bb.put(String.valueOf(meterNumber).getBytes());
            } else {
                Field recordField = null;
                // A field with no record column, or whose column name is absent from the field
                // map, gets a null recordField and falls back to its default.
                if (meterConfigField.getEfmRecordColumn() != null) {
                    recordField = record.getFieldMap().get(meterConfigField.getEfmRecordColumn().getName());
                }
                putMeterConfigField(meterConfigField, recordField, bb);
            }
        }

        // Leaves the new instance at position 0 with a limit of SIZE.
        bb.rewind();

        return new CfxMeterConfig(bb);
    }

    /**
     * Returns null, after logging the reason, when the path is missing or is a directory, or when
     * the read throws, so callers must check the result.
     */
    public static CfxMeterConfig getInstance(String filePath) {
        String errMsg = StringUtils.join(new String[]{ "Failed to create an instance of the ",
                CfxMeterConfig.class.getSimpleName(), " class." });

        Path path =  Paths.get(filePath);
        if (Files.exists(path) && !Files.isDirectory(path)) {
            CfxMeterConfig meterConfig = null;
            try (RandomAccessFile cfxRaf = new RandomAccessFile(filePath, "r");
                 FileChannel inChannel = cfxRaf.getChannel()) {
                ByteBuffer bb = ByteBuffer.allocate(SIZE);
                // Positional read of up to SIZE bytes starting at OFFSET; it does not move the
                // channel's position, and a file that ends early fills less of the buffer.
                inChannel.read(bb, OFFSET);
                // flip sets the limit to the number of bytes read and the position to 0; a file of
                // at least 79 + 1020 bytes yields a limit of 1020.
                bb.flip();
                meterConfig = new CfxMeterConfig(bb);
            } catch (Exception e) {
                logger.error("{} Failed to read the {} file.", errMsg, filePath, e);
            }
            return meterConfig;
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
        // Hashes the whole backing array, independent of position and limit, as equals compares it.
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
        CfxMeterConfig other = (CfxMeterConfig) obj;
        return Arrays.equals(byteBuffer.array(), other.byteBuffer.array());
    }

    public static int getSize() {
        return SIZE;
    }

    /**
     * Returns the instance's own buffer, so writes made through it change this configuration and
     * what equals compares.
     */
    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    /**
     * Reads the number field as ASCII digits, as getInstance(int, Record) stores them; zero
     * padding after the digits is ignored.
     */
    public int getMeterNumber() {
        byte[] buf = new byte[CfxMeterConfigField.METER_NUMBER.getSize()];
        byteBuffer.position(CfxMeterConfigField.METER_NUMBER.getOffset());
        byteBuffer.get(buf);
        byteBuffer.rewind();
        return Integer.parseInt(new String(buf).trim());
    }

    /**
     * Decodes every METER_NAME byte in the platform charset without trimming, so any zero padding
     * after the name stays in the string.
     */
    public String getMeterName() {
        byte[] buf = new byte[CfxMeterConfigField.METER_NAME.getSize()];
        byteBuffer.position(CfxMeterConfigField.METER_NAME.getOffset());
        byteBuffer.get(buf);
        byteBuffer.rewind();
        return new String(buf);
    }

    public MeterType getMeterType() {
        byte[] buf = new byte[CfxMeterConfigField.METER_TYPE.getSize()];
        byteBuffer.position(CfxMeterConfigField.METER_TYPE.getOffset());
        byteBuffer.get(buf);
        byteBuffer.rewind();
        return MeterType.fromFieldValue(new String(buf));
    }

    /**
     * Reads one field out of the buffer and passes the decoded value to
     * cfxConfig.setCfxConfigEntry. Integers and times of 1, 2 and 4 bytes become Byte, Short and
     * Integer, reals of 4 and 8 bytes become Float and Double, and text becomes a String of all
     * the field's bytes. Any other size or type passes null.
     */
    public void setCfxMeterConfigField(CfxMeterConfigField cfxMeterConfigField, CfxConfig cfxConfig) {
        Object value = null;

        byteBuffer.position(cfxMeterConfigField.getOffset());

        switch (cfxMeterConfigField.getDataType()) {
            case ALPHA:
            case ALPHA_Z:
                byte[] buf = new byte[cfxMeterConfigField.getSize()];
                byteBuffer.get(buf);
                value = new String(buf);
                break;

            case INTEGER:
            case TIME:
                if (cfxMeterConfigField.getSize() == 1) {
                    value = byteBuffer.get();
                } else if (cfxMeterConfigField.getSize() == 2) {
                    // Every multi-byte read sets little-endian order again, so a buffer rebuilt by
                    // readObject, which starts big-endian, still reads little-endian.
                    value = byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getShort();
                } else if (cfxMeterConfigField.getSize() == 4) {
                    value = byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getInt();
                }
                break;

            case REAL:
                if (cfxMeterConfigField.getSize() == 4) {
                    value = byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getFloat();
                } else if (cfxMeterConfigField.getSize() == 8) {
                    value = byteBuffer
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getDouble();
                }
                break;

            default:
                break;
        }

        byteBuffer.rewind();

        cfxConfig.setCfxConfigEntry(value, cfxMeterConfigField);
    }

    private CfxMeterConfig(ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    /**
     * Writes the limit first and then the whole backing array; readObject must read them back in
     * that same order. array() needs a heap buffer, which both factories create with allocate.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(byteBuffer.limit());
        out.writeObject(byteBuffer.array());
    }

    /**
     * wrap sets the limit to the array length, so the saved limit is put back; a block read from a
     * short file with limit 600 keeps 600.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int limit = in.readInt();
        byteBuffer = ByteBuffer.wrap((byte[]) in.readObject());
        byteBuffer.limit(limit);
    }

    /**
     * Uses the record value when there is one and otherwise the field default; any other data type
     * leaves the field's bytes at zero.
     */
    private static void putMeterConfigField(CfxMeterConfigField meterConfigField, Field recordField, ByteBuffer bb) {
        switch (meterConfigField.getDataType()) {
            case ALPHA:
            case ALPHA_Z:
                if (recordField != null) {
                    putMeterConfigAlphaField(meterConfigField, recordField, bb);
                } else {
                    putMeterConfigAlphaField(meterConfigField, bb);
                }
                break;

            case INTEGER:
                if (recordField != null) {
                    putMeterConfigIntegerField(meterConfigField, recordField, bb);
                } else {
                    putMeterConfigIntegerField(meterConfigField, bb);
                }
                break;

            case TIME:
                if (recordField != null) {
                    putMeterConfigTimeField(meterConfigField, recordField, bb);
                } else {
                    putMeterConfigTimeField(meterConfigField, bb);
                }
                break;

            case REAL:
                if (recordField != null) {
                    putMeterConfigRealField(meterConfigField, recordField, bb);
                } else {
                    putMeterConfigRealField(meterConfigField, bb);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The record value is cast to String. When a value map exists and has an entry for the value,
     * the mapped string is written; an unmapped value is written unchanged.
     */
    private static void putMeterConfigAlphaField(CfxMeterConfigField meterConfigField, Field recordField, ByteBuffer bb) {
        String value = (String) recordField.getValue().getValue();

        if (meterConfigField.getValueMap() != null) {
            String mappedValue = (String) meterConfigField.getValueMap().get(value);
            if (mappedValue != null) {
                value = mappedValue;
            }
        }

        // Writes the string's bytes in the platform charset, cut to the field size so text never
        // spills into the next field's bytes.
        byte[] bytes = value.getBytes();
        bb.put(bytes, 0, Math.min(bytes.length, meterConfigField.getSize()));
    }

    /**
     * Writes the default string's bytes, or a single zero byte when there is no default.
     */
    private static void putMeterConfigAlphaField(CfxMeterConfigField meterConfigField, ByteBuffer bb) {
        if (meterConfigField.getDfltValue() != null) {
            bb.put(((String) meterConfigField.getDfltValue()).getBytes());
        } else {
            bb.put((byte) 0);
        }
    }

    /**
     * The boxed record value must match the field size: Byte for 1, Short for 2, Integer for 4.
     * Otherwise the cast throws ClassCastException, and other sizes write nothing.
     */
    private static void putMeterConfigIntegerField(CfxMeterConfigField meterConfigField, Field recordField, ByteBuffer bb) {
        if (meterConfigField.getSize() == 1) {
            Byte value = (Byte) recordField.getValue().getValue();
            bb.put(value);
        } else if (meterConfigField.getSize() == 2) {
            Short value = (Short) recordField.getValue().getValue();
            bb.order(ByteOrder.LITTLE_ENDIAN)
                .putShort(value);
        } else if (meterConfigField.getSize() == 4) {
            Integer value = (Integer) recordField.getValue().getValue();
            bb.order(ByteOrder.LITTLE_ENDIAN)
                .putInt(value);
        }
    }

    /**
     * With no default, 1-byte fields get 0, and 2- and 4-byte fields get -32000, stored as bytes
     * 00 83 and 00 83 FF FF respectively.
     */
    private static void putMeterConfigIntegerField(CfxMeterConfigField meterConfigField, ByteBuffer bb) {
        if (meterConfigField.getDfltValue() != null) {
            if (meterConfigField.getSize() == 1) {
                bb.put((byte) meterConfigField.getDfltValue());
            } else if (meterConfigField.getSize() == 2) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) meterConfigField.getDfltValue());
            } else if (meterConfigField.getSize() == 4) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) meterConfigField.getDfltValue());
            }
        } else {
            if (meterConfigField.getSize() == 1) {
                bb.put((byte) 0);
            } else if (meterConfigField.getSize() == 2) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) -32000);
            } else if (meterConfigField.getSize() == 4) {
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(-32000);
            }
        }
    }

    /**
     * The record value must be a Float for 4-byte fields and a Double for 8-byte fields.
     */
    private static void putMeterConfigRealField(CfxMeterConfigField meterConfigField, Field recordField, ByteBuffer bb) {
        if (meterConfigField.getSize() == 4) {
            Float value = (Float) recordField.getValue().getValue();
            bb.order(ByteOrder.LITTLE_ENDIAN).putFloat(value);
        } else if (meterConfigField.getSize() == 8) {
            Double value = (Double) recordField.getValue().getValue();
            bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(value);
        }
    }

    private static void putMeterConfigRealField(CfxMeterConfigField meterConfigField, ByteBuffer bb) {
        if (meterConfigField.getDfltValue() != null) {
            if (meterConfigField.getSize() == 4) {
                bb.order(ByteOrder.LITTLE_ENDIAN).putFloat((float) meterConfigField.getDfltValue());
            } else if (meterConfigField.getSize() == 8) {
                bb.order(ByteOrder.LITTLE_ENDIAN).putDouble((double) meterConfigField.getDfltValue());
            }
        } else {
            if (meterConfigField.getSize() == 4) {
                bb.order(ByteOrder.LITTLE_ENDIAN).putFloat(-32000);
            } else if (meterConfigField.getSize() == 8) {
                bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(-32000);
            }
        }
    }

    /**
     * Record times are Unix seconds as an Integer for 4-byte fields and Unix milliseconds as a
     * Long for 8-byte fields; CfxUtil converts each one, and both branches store the result with
     * putInt.
     */
    private static void putMeterConfigTimeField(CfxMeterConfigField meterConfigField, Field recordField, ByteBuffer bb) {
        if (meterConfigField.getSize() == 4) {
            Integer value = (Integer) recordField.getValue().getValue();
            bb.order(ByteOrder.LITTLE_ENDIAN)
                .putInt(CfxUtil.unixSecondsToCfxTimestamp(value));
        } else if (meterConfigField.getSize() == 8) {
            Long value = (Long) recordField.getValue().getValue();
            bb.order(ByteOrder.LITTLE_ENDIAN)
                .putInt(CfxUtil.unixMillisecondsToCfxTimestamp(value));
        }
    }

    /**
     * With no default, -32000 is stored with putInt whatever the field size.
     */
    private static void putMeterConfigTimeField(CfxMeterConfigField meterConfigField, ByteBuffer bb) {
        if (meterConfigField.getDfltValue() != null) {
            if (meterConfigField.getSize() == 4) {
                Integer value =  (Integer) meterConfigField.getDfltValue();
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(CfxUtil.unixSecondsToCfxTimestamp(value));
            } else if (meterConfigField.getSize() == 8) {
                Long value = (Long) meterConfigField.getDfltValue();
                bb.order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(CfxUtil.unixMillisecondsToCfxTimestamp(value));
            }
        } else {
            bb.order(ByteOrder.LITTLE_ENDIAN)
                .putInt(-32000);
        }
    }
}
