/*
 * Checks that a value builds a Quartz cron schedule; a failure goes both to the field error and to
 * the log with its stack trace.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.util.StringUtils;

import org.quartz.CronScheduleBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzCronExpressionValidator implements IResourceFieldValidator<String> {

    private static final Logger logger = LoggerFactory.getLogger(QuartzCronExpressionValidator.class.getName());

    @Override
    public void validate(ValidationContext<String> context, String fieldName) {
        String cronExpression = context.getValue();
        try {
            // The built schedule is discarded, since building it serves only as the parse check. A
            // Quartz cron expression needs a seconds field, so a five-field Unix expression such
            // as "0 * * * *" fails.
            CronScheduleBuilder.cronSchedule(cronExpression);
        } catch (Exception e) {
            context.error(fieldName, StringUtils.join(new String[]{
                    "Invalid Quartz Cron expression '", cronExpression, "' - ", e.getClass().getCanonicalName(), ": ", e.getMessage(), " See log for details."
            }));
            // The last argument is an exception, so SLF4J logs it as the throwable rather than
            // using it to fill a placeholder.
            logger.error("Invalid Quartz Cron expression {}", cronExpression, e);
        }
    }
}
