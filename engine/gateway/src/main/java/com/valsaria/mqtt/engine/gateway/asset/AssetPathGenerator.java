package com.valsaria.mqtt.engine.gateway.asset;

/**
 * Generates Path for Assets
 */
public class AssetPathGenerator {

    /**
     * Root folder for all ASSET tags
     */
    public static final String ASSET_NODES = "ASSET Nodes";
    
    /**
     * Generates the tag prefix based on the groupId, type and edgeNodeId
     *
     * @param groupId    Sparkplug groupId
     * @param type    The type of ASSET
     * @param edgeNodeId    Sparkplug edgeNodeId
     * @return  Tag Prefix
     */
    public static String generateTagPrefix(String groupId, String type, String edgeNodeId) {
        // Output always ends in "/", e.g. "ASSET Nodes/acct1/Xirgo/42/". Null arguments are
        // appended as the text "null".
        return new StringBuffer()
                .append(ASSET_NODES).append("/")
                .append(groupId).append("/")
                .append(type).append("/")
                .append(edgeNodeId).append("/")
                .toString();
    }
}
