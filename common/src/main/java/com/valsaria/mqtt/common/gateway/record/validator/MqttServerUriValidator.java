/*
 * Checks an MQTT server URI using the Paho client's own URI validation. Blank values return before
 * that check and are accepted. Rejected values get one constant message from the inner error type.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;
import org.eclipse.paho.client.mqttv3.internal.NetworkModuleService;

public class MqttServerUriValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
    
    public MqttServerUriValidator() {
        
    }
    
    @Override
    public void validate(IValidatable<String> validatable) {
        String attempt = validatable.getValue();
        if(StringUtils.isBlank(attempt)) {
            return;
        }
        try {
            // Any exception from Paho becomes the same fixed message, whatever its cause; the
            // exception's own text is not shown.
            NetworkModuleService.validateURI(attempt);
        } catch(Exception e) {
            validatable.error(new MqttServerUriError());
        }
    }
    
    /**
     * The message is a constant and the message source is ignored. The ports named in the text are
     * examples only; this code does not enforce them.
     */
    private class MqttServerUriError implements IValidationError, Serializable {

        @Override
        public String getErrorMessage(IErrorMessageSource messageSource) {
            return "Invalid MQTT Server URL - must be of the form tcp://[URI]:1883 or ssl://[URI]:8883";
        }
        
    }
}
