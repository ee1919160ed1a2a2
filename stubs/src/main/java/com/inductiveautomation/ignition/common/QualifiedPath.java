// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path of id:value parts naming a thing of the gateway, e.g. the source of an alarm.
 */
public class QualifiedPath {

    private final List<Part> parts;

    private QualifiedPath(List<Part> parts) {
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    /** Parses "id:value:/id:value", e.g. "prov:default:/tag:Folder/Tag". */
    public static QualifiedPath parse(String path) {
        Builder builder = new Builder();
        if (path != null && !path.isEmpty()) {
            for (String part : path.split(":/")) {
                int colon = part.indexOf(':');
                builder.set(colon < 0 ? part : part.substring(0, colon), colon < 0 ? null : part.substring(colon + 1));
            }
        }
        return builder.build();
    }

    /** The value of the first part with this id, or null. */
    public String getPathComponent(String id) {
        for (Part part : parts) {
            if (id.equals(part.getId())) {
                return part.getValue() != null ? part.getValue().toString() : null;
            }
        }
        return null;
    }

    public int getPathLength() {
        return parts.size();
    }

    public Part getPart(int index) {
        return parts.get(index);
    }

    /** This path with one more part. */
    public QualifiedPath extend(String id, Object value) {
        List<Part> extended = new ArrayList<>(parts);
        extended.add(new Part(id, value));
        return new QualifiedPath(extended);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Part part : parts) {
            if (sb.length() > 0) {
                sb.append(":/");
            }
            sb.append(part.getId());
            if (part.getValue() != null) {
                sb.append(':').append(part.getValue());
            }
        }
        return sb.toString();
    }

    /** One id and value of a qualified path. */
    public static class Part {
        private final String id;
        private final Object value;

        public Part(String id, Object value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public Object getValue() {
            return value;
        }
    }

    /** Builds a qualified path part by part. */
    public static class Builder {
        private final List<Part> parts = new ArrayList<>();

        public Builder set(String id, String value) {
            parts.add(new Part(id, value));
            return this;
        }

        public Builder setMachine(String value) {
            return set("mid", value);
        }

        public Builder setSystem(String value) {
            return set("sys", value);
        }

        public Builder setDriver(String value) {
            return set("drv", value);
        }

        public Builder setTag(String value) {
            return set("tag", value);
        }

        public Builder setAlarm(String value) {
            return set("alm", value);
        }

        public Builder setEvent(String value) {
            return set("evt", value);
        }

        public Builder setProvider(String value) {
            return set("prov", value);
        }

        public Builder setUser(String value) {
            return set("usr", value);
        }

        public Builder setUserProfile(String value) {
            return set("usr-prov", value);
        }

        public Builder setProperty(String value) {
            return set("prop", value);
        }

        public Builder setSource(String value) {
            return set("source", value);
        }

        public Builder setProject(String value) {
            return set("project", value);
        }

        public QualifiedPath build() {
            return new QualifiedPath(parts);
        }
    }
}
