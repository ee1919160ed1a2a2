// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.browsing;

import java.util.List;

/**
 * The results of a browse.
 */
public class Results<T> {

    private final List<T> results;

    public Results(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }

    public int getReturnedSize() {
        return results.size();
    }
}
