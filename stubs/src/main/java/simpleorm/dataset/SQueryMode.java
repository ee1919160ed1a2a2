// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

/**
 * How records read by a query may be used.
 */
public enum SQueryMode {
    SREAD_ONLY
}
