/*
 * Checks a broker URL with the Paho client's URI validation; blank input passes with no error.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.internal.NetworkModuleService;

public class MqttServerUriValidator implements IResourceFieldValidator<String> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(ValidationContext<String> context, String fieldName) {
        String attempt = context.getValue();
        if (StringUtils.isBlank(attempt)) {
            return;
        }
        try {
            // Any exception from validateURI, whatever its cause, is reported as the same fixed
            // message showing the tcp and ssl forms.
            NetworkModuleService.validateURI(attempt);
        } catch (Exception e) {
            context.error(fieldName, "Invalid MQTT Server URL - must be of the form tcp://[URI]:1883 or ssl://[URI]:8883");
        }
    }

}
