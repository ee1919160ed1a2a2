/*
 * Passes a non-blank server URI to Paho's NetworkModuleService.validateURI and treats any
 * exception from it as invalid. The error always shows one fixed message with example tcp and ssl
 * forms, whatever the cause. Null, empty and whitespace-only values are accepted here without any
 * check.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IErrorMessageSource;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;
import org.eclipse.paho.client.mqttv3.internal.NetworkModuleService;

public class MqttServerUriValidator implements IValidator<String>{

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(IValidatable<String> validatable) {
        String attempt = validatable.getValue();
        
        if (StringUtils.isBlank(attempt)) {
            // Blank values are not validated here
            return;
        }
        
        try {
            // Only whether this call throws matters; its outcome is not otherwise used.
            NetworkModuleService.validateURI(attempt);
        } 
        catch(Exception e) {
            validatable.error(new MqttServerUriError());
        }
    }
    
    /**
     * Returns the same fixed text for every failure and ignores the message source.
     */
    private class MqttServerUriError implements IValidationError, Serializable {
        
        @Override
        public String getErrorMessage(IErrorMessageSource errorMessageSource) {
            return "Invalid MQTT Server URL - must be of the form tcp://[URI]:1883 or ssl://[URI]:8883";
        }
    }

}
