// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

/**
 * Which fields a query selects.
 */
public enum SSelectMode {
    SALL;
}
