/*
 * Checks a string field as an Ignition tag path, or as a comma-separated list of them, and records
 * problems on the shared ValidationContext. The three constructor flags decide whether empty
 * values, a leading tag provider and lists are accepted. validate splits the value when lists are
 * allowed and sends each piece through validatePath, which adds field errors for rule breaks and
 * then hands the text to TagPathParser. An exception from parsing, or from a null value reaching
 * the string calls, is caught in validate and becomes one generic field error.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagPathValidator implements IResourceFieldValidator<String>
{
	private static Logger logger = LoggerFactory.getLogger(TagPathValidator.class.getName());
	
	private final boolean allowEmptyPath;
	private final boolean allowTagProvider;
	private final boolean allowMultiPath;
	
	/**
	 * Sets every flag to false, the strictest setup: empty paths, providers and lists are all
	 * rejected.
	 */
	@SuppressWarnings("unused")
	private TagPathValidator()
	{
		// Default values
		this.allowEmptyPath = false;
		this.allowTagProvider = false;
		this.allowMultiPath = false;
	}
	
	public TagPathValidator(boolean allowEmptyPath, boolean allowTagProvider, boolean allowMultiPath)
	{
		this.allowEmptyPath = allowEmptyPath;
		this.allowTagProvider = allowTagProvider;
		this.allowMultiPath = allowMultiPath;
	}

	@Override
	public void validate(ValidationContext<String> context, String fieldName)
	{
		try
		{
			// A null or empty value passes with no error only when empties are allowed; otherwise
			// a null value throws on the string calls below and lands in the catch block.
			if (this.allowEmptyPath && (context.getValue() == null || context.getValue().isEmpty())) {
				logger.trace("Successful null check on tagPath");
				return;
			}
			
			String stringTagPath = context.getValue();
			// Commas split the value only when lists are allowed: "a/b,c" checks "a/b" and then
			// "c", while "a,,b" yields an empty middle piece that meets the empty check. With the
			// flag off, the whole text, commas included, goes to the parser as one path.
			if (this.allowMultiPath && stringTagPath.contains(",")) {
				// Validate each path of a comma separated list
				
				String[] splitPaths = stringTagPath.split(",");
				for (String path : splitPaths) {
					validatePath(context, path, fieldName);
				}
				
			} else {
				// Just validate single path
				validatePath(context, stringTagPath, fieldName);
			}
		}
		catch (Exception e)
		{
			// If we can't even parse the tag path, it is an invalid path
			logger.error("The 'Tag Path' is not valid", e);
			context.error(fieldName, "The 'Tag Path' is not valid");
		}
	}

	private void validatePath(ValidationContext<String> context, String stringTagPath, String fieldName) throws Exception {
		// None of these checks returns, so one path can collect several messages, and parsing
		// still runs after an error.
		if (!this.allowEmptyPath && stringTagPath.isEmpty()) {
			context.error(fieldName, "The 'Tag Path' can not be empty");
		}

		if (!this.allowTagProvider && stringTagPath.startsWith("[")) {
			context.error(fieldName, "The 'Tag Path' can not include a Tag Provider");
		}
		
		// File.separator depends on the host system, so the rejected trailing character differs by
		// platform.
		if (stringTagPath.endsWith(File.separator)) {
			context.error(fieldName, "The 'Tag Path' should not contain trailing file separator");
		}
		
		// This throws an exception if the tag path is invalid
		TagPathParser.parse(stringTagPath);
	}
}
