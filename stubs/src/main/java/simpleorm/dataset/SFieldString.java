// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package simpleorm.dataset;

/**
 * A text field.
 */
public class SFieldString extends SFieldScalar {

    public SFieldString(SRecordMeta<?> recordMeta, String fieldName, SFieldFlags... flags) {
        super(recordMeta, fieldName, flags);
    }
}
