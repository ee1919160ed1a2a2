/*
 * Holds two separate MQTT QoS and retain settings, one pair for property topics and one for data
 * topics. All four are fixed at construction and read only through getters.
 */
package com.valsaria.mqtt.transmission.gateway.uns.model;

/**
 * Publish context (QoS and retain settings) for UNS topics.
 */
public class UnsPublishContext
{
    /**
     * No range check is made, so QoS values are stored as given even outside the 0 to 2 levels
     * that MQTT defines.
     */
    private final int propsQos;
    private final boolean propsRetain;
    private final int dataQos;
    private final boolean dataRetain;

    public UnsPublishContext(int propsQos, boolean propsRetain, int dataQos, boolean dataRetain)
    {
        this.propsQos = propsQos;
        this.propsRetain = propsRetain;
        this.dataQos = dataQos;
        this.dataRetain = dataRetain;
    }

    public int getPropsQos()
    {
        return propsQos;
    }

    public boolean isPropsRetain()
    {
        return propsRetain;
    }

    public int getDataQos()
    {
        return dataQos;
    }

    public boolean isDataRetain()
    {
        return dataRetain;
    }

    @Override
    public String toString()
    {
        return "UnsPublishContext [" +
                "propsQos=" + propsQos +
                ", propsRetain=" + propsRetain +
                ", dataQos=" + dataQos +
                ", dataRetain=" + dataRetain + "]";
    }
}
