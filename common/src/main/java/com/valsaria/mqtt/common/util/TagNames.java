/*
 * Holds the fixed folder and tag names under which node, device, reset, control and
 * gateway-interface tags are placed, with control tag names written as paths below their control
 * folder.
 */
package com.valsaria.mqtt.common.util;

public class TagNames {

    // Node level tags
    public static final String NODE_INFO = "Node Info";
    public static final String NODE_INFO_REMOTE = "Node Info (Remote)";
    public static final String NODE_CONTROL = "Node Control";

    // Device level tags
    public static final String DEVICE_INFO = "Device Info";
    public static final String DEVICE_INFO_REMOTE = "Device Info (Remote)";
    public static final String DEVICE_CONTROL = "Device Control";

    // Reset Tags
    public static final String RESET_NODE_INFO = "Reset Info";
    /**
     * Has the same text as RESET_NODE_INFO, so the node or device folder it sits under is what
     * tells the two apart.
     */
    public static final String RESET_DEVICE_INFO = "Reset Info";

    // Control Tags
    public static final String NODE_REBIRTH = "Node Control/Rebirth";
    public static final String NODE_REBOOT = "Node Control/Reboot";
    public static final String NODE_NEXT_SERVER = "Node Control/Next Server";
    public static final String DEVICE_REBIRTH = "Device Control/Rebirth";

    // Gateway interface
    public static final String EDGE_NODES = "Edge Nodes";
    public static final String ENGINE_INFO = "Engine Info";
    public static final String MESSAGE_DIAGNOSTICS = "Message Diagnostics";

    public static final String INVALID_TAG_ROOT = "_invalid_";
}
