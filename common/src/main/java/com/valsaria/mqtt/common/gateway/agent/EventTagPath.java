/*
 * Pairs a tag path with an optional root path and works out, once in the constructor, how the tag
 * relates to that root. It stores whether the tag starts with the root, the tag's split segments,
 * and the text left after the root. The accessors either return these stored values or compare the
 * full path with the root directly.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

public class EventTagPath {

    private String rootPath;
    private TagPath tagPath;
    private String[] splitPath;
    private boolean rootPathEvent;
    private String remainingPath;

    public EventTagPath(String rootPath, TagPath tagPath) {
        this.rootPath = rootPath;
        this.tagPath = tagPath;
        this.splitPath = TagUtils.getSplitPath(tagPath.toString());
        this.remainingPath = tagPath.toStringPartial();

        // With a null root, rootPathEvent stays false and remainingPath keeps the partial form of
        // the tag path.
        if (rootPath != null) {
            this.rootPathEvent = TagUtils.tagPathStartsWith(rootPath, tagPath.toStringFull());

            if (rootPath.length() > 0 && tagPath.toStringFull().length() > rootPath.length()) {
                int remainingPathIndex;
                // For example, root "[default]Plant" with full path "[default]Plant/Line1" gives
                // index 15, which skips the separator and leaves "Line1". A root that ends in "]",
                // such as "[default]", has no separator after it, so the cut falls at its own
                // length.
                if (rootPath.endsWith("]")) {
                    remainingPathIndex = rootPath.length();
                } else {
                    remainingPathIndex = rootPath.length() + 1;
                }

                this.remainingPath = tagPath.toStringFull().substring(remainingPathIndex);
            } else if (rootPath.equals(tagPath.toStringFull())) {
                this.remainingPath = "";
            }
        }
    }

    public boolean isRootPathEvent() {
        return rootPathEvent;
    }

    public boolean isRootPath() {
        return tagPath.toStringFull().equals(rootPath);
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    protected String[] getSplitPath() {
        return splitPath;
    }

    protected int getSplitLength() {
        return splitPath.length;
    }

    public boolean containsRootPath() {
        return tagPath.toString().startsWith(rootPath);
    }

    public String getRemainingPath() {
        return remainingPath;
    }

    public String getRootPath() {
        return rootPath;
    }

    @Override
    public String toString() {
        return tagPath.toString();
    }
}
