// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.tags.model;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

/**
 * The gateway's tag manager: its providers, browsing and subscriptions.
 */
public interface GatewayTagManager {

    TagProvider getTagProvider(String name);

    ManagedTagProvider getManagedProvider(String name);

    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter,
            SecurityContext securityContext);

    CompletableFuture<Void> subscribeAsync(TagPath path, TagChangeListener listener);

    CompletableFuture<Void> unsubscribeAsync(TagPath path, TagChangeListener listener);

    /** Unsubscribes each listener from the path at the same position. */
    CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners);

    void addTagStructureListener(String providerName, TagStructureListener listener);

    void removeTagStructureListener(String providerName, TagStructureListener listener);

    /** The managed provider of this configuration, created if it does not exist yet. */
    ManagedTagProvider getOrCreateManagedProvider(ManagedTagProviderConfiguration config);
}
