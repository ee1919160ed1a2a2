// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.audit;

import java.util.Date;

/**
 * One entry of an audit log.
 */
public class AuditRecord {

    private final String action;
    private final String actionTarget;
    private final String actionValue;
    private final Date timestamp;
    private final String actor;
    private final String actorHost;
    private final String originatingSystem;
    private final int statusCode;

    private AuditRecord(Builder builder) {
        this.action = builder.action;
        this.actionTarget = builder.actionTarget;
        this.actionValue = builder.actionValue;
        this.timestamp = builder.timestamp;
        this.actor = builder.actor;
        this.actorHost = builder.actorHost;
        this.originatingSystem = builder.originatingSystem;
        this.statusCode = builder.statusCode;
    }

    @Override
    public String toString() {
        return "AuditRecord [action=" + action + ", actionTarget=" + actionTarget + ", actionValue=" + actionValue
                + ", timestamp=" + timestamp + ", actor=" + actor + ", actorHost=" + actorHost
                + ", originatingSystem=" + originatingSystem + ", statusCode=" + statusCode + "]";
    }

    /** Builds an audit record. */
    public static class Builder {
        private String action;
        private String actionTarget;
        private String actionValue;
        private Date timestamp;
        private String actor;
        private String actorHost;
        private String originatingSystem;
        private int statusCode;

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setActionTarget(String actionTarget) {
            this.actionTarget = actionTarget;
            return this;
        }

        public Builder setActionValue(String actionValue) {
            this.actionValue = actionValue;
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setActor(String actor) {
            this.actor = actor;
            return this;
        }

        public Builder setActorHost(String actorHost) {
            this.actorHost = actorHost;
            return this;
        }

        public Builder setOriginatingSystem(String originatingSystem) {
            this.originatingSystem = originatingSystem;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public AuditRecord build() {
            return new AuditRecord(this);
        }
    }
}
