// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

/**
 * Flags of a record field.
 */
public enum SFieldFlags {
    SDESCRIPTIVE,
    SMANDATORY
}
