// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

/**
 * A true/false field.
 */
public class SFieldBoolean extends SFieldScalar {

    public SFieldBoolean(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        super(recordMeta, fieldName, flags);
    }
}
