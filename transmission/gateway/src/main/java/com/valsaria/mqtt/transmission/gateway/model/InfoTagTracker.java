/*
 * Keeps three running statistics for transmission: the largest message, the number of messages
 * sent and the number of bytes sent. Each is a plain long field that starts at zero. The two
 * totals grow through the inc methods, and any field can be overwritten with its setter.
 * largestMessage changes only through setLargestMessage.
 */
package com.valsaria.mqtt.transmission.gateway.model;

public class InfoTagTracker {

    private long largestMessage = 0;
    private long totalMessagesTransmitted = 0;
    private long totalBytesTransmitted = 0;

    public long getLargestMessage() {
        return largestMessage;
    }

    public void setLargestMessage(long largestMessage) {
        this.largestMessage = largestMessage;
    }

    public void setTotalMessagesTransmitted(long totalMessagesTransmitted) {
        this.totalMessagesTransmitted = totalMessagesTransmitted;
    }

    public void setTotalBytesTransmitted(long totalBytesTransmitted) {
        this.totalBytesTransmitted = totalBytesTransmitted;
    }

    /**
     * Adds the delta and returns the new total. For example, a total of 10 plus 3 returns 13, and
     * a negative delta lowers the total.
     */
    public long incTotalMessagesTransmitted(long messages) {
        this.totalMessagesTransmitted += messages;
        return this.totalMessagesTransmitted;
    }

    public long incTotalBytesTransmitted(long bytes) {
        this.totalBytesTransmitted += bytes;
        return this.totalBytesTransmitted;
    }

    /**
     * Prints in the form "[largestMessage: 0, totalMessagesTransmitted: 0, totalBytesTransmitted:
     * 0]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[largestMessage: ").append(this.largestMessage);
        sb.append(", totalMessagesTransmitted: ").append(this.totalMessagesTransmitted);
        sb.append(", totalBytesTransmitted: ").append(this.totalBytesTransmitted);
        sb.append(']');
        return sb.toString();
    }
}
