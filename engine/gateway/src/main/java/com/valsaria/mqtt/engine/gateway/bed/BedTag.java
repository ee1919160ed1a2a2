/*
 * Tag names shared by BedEdgeNode's init, update and write-handler registration calls, so each tag
 * is created, updated and intercepted under the same string.
 */
package com.valsaria.mqtt.engine.gateway.bed;

public class BedTag {
    /**
     * This value tag and the send tag below work as a pair: first write the code here, then write
     * the send tag.
     */
    public static String NAME_SYS_COMMAND_VALUE = "SYS Command Value";
    public static String NAME_SYS_COMMAND_SEND = "Send SYS Command";
    public static String NAME_HEALTH_ECHO_PERIOD = "Health Echo Period";
    public static String NAME_HEALTH_ECHO_ENABLE = "Health Echo Enable";
    public static String NAME_CAUSE_ECHO = "Echo Cause";
    public static String NAME_CAUSE_LWT = "LWT Cause";
    public static String NAME_CAUSE_SEQUENCE = "Sequence Cause";


    //Publish static types
    public static String PUBLISH_BED_SYS_UPDATE = "SYS BED UPDATE Command (0x03)";
}
