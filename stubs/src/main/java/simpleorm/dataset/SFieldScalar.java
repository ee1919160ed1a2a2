// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

/**
 * A field holding one plain value.
 */
public class SFieldScalar extends SFieldMeta {

    public SFieldScalar(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        super(recordMeta, fieldName, flags);
    }
}
