// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.model;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.CollisionPolicy;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfigurationModel;

/**
 * A tag provider of the gateway.
 */
public interface TagProvider {

    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext);

    CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<QualifiedValue> values,
            SecurityContext securityContext);

    CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter,
            SecurityContext securityContext);

    /** The configurations of the tags, with their children when recursive. */
    CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> paths, boolean recursive,
            boolean localPropsOnly);

    CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<? extends TagConfiguration> configs,
            CollisionPolicy collisionPolicy, SecurityContext securityContext);

    /** Saves the configurations in the system's context. */
    default CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<? extends TagConfiguration> configs,
            CollisionPolicy collisionPolicy) {
        return saveTagConfigsAsync(configs, collisionPolicy, SecurityContext.systemContext());
    }

    CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths);
}
