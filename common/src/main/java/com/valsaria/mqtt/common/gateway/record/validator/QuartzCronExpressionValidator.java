/*
 * Checks a Quartz cron expression by letting Quartz build a schedule from it and reporting
 * whatever it throws. The user sees the exception class and message. The same failure is logged
 * with its stack trace.
 */
package com.valsaria.mqtt.common.gateway.record.validator;

import com.valsaria.common.util.StringUtils;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.quartz.CronScheduleBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom {@link IValidator} implementation which wraps Quartz' built in
 * {@link CronScheduleBuilder} to perform Quartz Cron Expression validation.
 * 
 */
public class QuartzCronExpressionValidator implements IValidator<String> {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(QuartzCronExpressionValidator.class.getName());

	@Override
	public void validate(IValidatable<String> validatable) {
		String cronExpression = validatable.getValue();
		try {
			// Only the parsing matters here; the built schedule is discarded.
			CronScheduleBuilder.cronSchedule(cronExpression);
		} catch (Exception e) {
			validatable.error(new ValidationError(
					StringUtils.join("Invalid Quartz Cron expression '", cronExpression, "' - ",
							e.getClass().getCanonicalName(), ": ", e.getMessage(), " See log for details.")));
			// Passing the exception as the last argument makes SLF4J log its stack trace along
			// with the expression.
			logger.error("Invalid Quartz Cron expression {}", cronExpression, e);
		}
	}

}
