/*
 * Maps each CFX event type to the character stored in a record's type byte, and looks up the type
 * for a byte read from a file.
 */
package com.valsaria.common.flowcal.cfx.event;

/**
 * The CfxEventType enum maps to the eventType field in the CFX Event records.
 */
public enum CfxEventType {
    NUMERIC('N'),
    ALPHA('A'),
    DATE('D'),
    STRING('S');
    
    private char value;

    public char getValue() {
        return value;
    }

    public byte getByteValue() {
        return (byte) value;
    }

    /**
     * The int is compared with the char code, so 'N' read as 78 matches NUMERIC, while -1 or any
     * unlisted value returns null.
     */
    public static CfxEventType getInstance(int value) {
        CfxEventType ret = null;
        for (CfxEventType cfxEventType : values()) {
            if (cfxEventType.value == value) {
                ret = cfxEventType;
                break;
            }
        }
        
        return ret;
    }
    
    private CfxEventType(char value) {
        this.value = value;
    }    
}
