/*
 * Asks Quartz's CronScheduleBuilder to build a schedule from the expression and treats any
 * exception as invalid input. The error shown to the user names the expression, the exception
 * class and its message. The full exception is also logged.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.util.StringUtils;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.quartz.CronScheduleBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzCronExpressionValidator implements IValidator<String> {
    
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(QuartzCronExpressionValidator.class.getName());

    @Override
    public void validate(IValidatable<String> validatable) {
        
        String cronExpression = validatable.getValue();
        try {
            // The built schedule is discarded; only whether building it throws matters.
            CronScheduleBuilder.cronSchedule(cronExpression);
        }
        catch (Exception e) {
            // This is Wicket's own ValidationError, holding a plain message rather than the custom
            // error types used elsewhere in this package.
            validatable.error(new ValidationError(StringUtils.join("Invalid Quartz Cron expression '",cronExpression,"' - ",e.getClass().getCanonicalName(),": ",e.getMessage(), " See log for details.")));
            logger.error("Invalid Quartz Cron expression {}", cronExpression, e);
        }
    }
}
