/*
 * Rejects a transmitter record whose history store id, read from the field as a Long, names a
 * store that TransmissionSettings holds but that is disabled in configuration. A null or 0 id
 * skips the check.
 */
package com.valsaria.mqtt.transmission.gateway.resource.validator;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.edge.history.IHistoryStore;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

public class TransmitterHistoryStoreFieldValidator implements IValidator<KeyValue> {
    private static final long serialVersionUID = 1L;

    /**
     * When validating transmitters, first check that if it's pointing to a history store, its enabled in settings
     */
    @Override
    public void validate(IValidatable<KeyValue> validatable) {
        Long historyStoreId = validatable.getValue().getAsLong();
        if (historyStoreId != null && !historyStoreId.equals(0L)) {
            // Ids that the settings do not hold are accepted without error, and getHistoryStore is
            // only reached after this guard.
            if (TransmissionSettings.getInstance().hasHistoryStore(historyStoreId)) {
                IHistoryStore hs = TransmissionSettings.getInstance().getHistoryStore(historyStoreId);
                if (!hs.isEnabledInConfig()) {
                    // The message names the disabled store so the user knows which one to enable.
                    // Only an error is recorded; the field value is left unchanged.
                    validatable.error(new ValidationError(StringUtils.join("Can't accept this transmitter record because its 'History Store' field points to the ", hs.getName(), " which is disabled in configuration. Please enable it first.")));
                }
            }
        }
    }
}
