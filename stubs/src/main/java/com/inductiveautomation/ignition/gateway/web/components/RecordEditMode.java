// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components;

/**
 * Whether an edit form adds new records or edits stored ones.
 */
public enum RecordEditMode {
    ADD, EDIT
}
