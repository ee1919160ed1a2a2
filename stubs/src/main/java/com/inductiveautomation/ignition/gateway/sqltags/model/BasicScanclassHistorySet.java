// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.sqltags.model;

import com.inductiveautomation.ignition.gateway.history.PackedHistoricalTagValue;

import java.util.ArrayList;

/**
 * A batch of tag values to be stored in history, labelled with the gateway and tag provider they
 * come from.
 */
public class BasicScanclassHistorySet extends ArrayList<PackedHistoricalTagValue> {

    private static final long serialVersionUID = 1L;

    private final String gatewayName;
    private final String providerName;
    private final int rate;

    public BasicScanclassHistorySet(String gatewayName, String providerName, int rate) {
        this.gatewayName = gatewayName;
        this.providerName = providerName;
        this.rate = rate;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getDataCount() {
        return size();
    }
}
