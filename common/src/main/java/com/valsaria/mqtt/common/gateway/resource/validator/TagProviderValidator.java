/*
 * Confirms that a string field names a tag provider known to the gateway's tag manager, and adds a
 * field error when the gateway context is missing or the lookup returns null.
 */
package com.valsaria.mqtt.common.gateway.resource.validator;

import com.valsaria.common.util.StringUtils;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

public class TagProviderValidator implements IResourceFieldValidator<String> {

	/**
	 * Transient, so a Java-deserialized copy comes back with a null context, which validate
	 * reports as an error instead of throwing.
	 */
	private transient GatewayContext context;
	
	public TagProviderValidator(GatewayContext context)
	{
		this.context = context;
	}

	@Override
	public void validate(ValidationContext<String> context, String fieldName)
	{
		if (this.context == null) {
			context.error(fieldName, StringUtils.join("The Gateway Context is null - make sure no other Web Browsers are open to this configuration"));
			return;
		}
		
		TagProvider tagProvider = this.context.getTagManager().getTagProvider(context.getValue());
		if (tagProvider == null) {
			context.error(fieldName, StringUtils.join("The '", context.getValue(), "' tag provider doesn't exist"));
		}
	}

}
