/*
 * Reads one JVM system property into the output field propertyValue. A missing property comes back
 * as null, which execute reports as a failure only when failIfNotExist is set; otherwise the
 * result is a success whose message shows the value.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

@ActionDescriptor(name = "Get Java System Property", 
				description = "This step can be used to set java system property to parameter.", 
				category = "OS")
public class GetSystemProperty extends Action
{
	@ParameterDescriptor(description = "The property name.", in = true, out = false, nullable = false)
	private String propertyName;

	/**
	 * The field initializer and defaultValueAsString both give false, so the two defaults agree.
	 */
	@ParameterDescriptor(description = "Indicates whether to fail if the property does not exist.", in = true, out = false, nullable = true, defaultValueAsString = "false")
	private boolean failIfNotExist = false;

	@ParameterDescriptor(description = "The property value.", in = false, out = true)
	private String propertyValue;

	private static final long serialVersionUID = -8556861221694257675L;

	public Result execute()
	{
		// System.getProperty throws NullPointerException for a null name and
		// IllegalArgumentException for an empty one, and neither is caught here.
		propertyValue = System.getProperty(propertyName);
		if (propertyValue == null && failIfNotExist)
		{
			return new BooleanResult(false, "The property [" + propertyName + "] was not found or has no value.");
		}
		// A missing property with failIfNotExist false still reaches this line, and string
		// concatenation then shows the value as [null].
		return new BooleanResult(true, "The property [" + propertyName + "] has the following value [" + propertyValue + "]");
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public void setPropertyName(String propertyName)
	{
		this.propertyName = propertyName;
	}

	public boolean isFailIfNotExist()
	{
		return failIfNotExist;
	}

	public void setFailIfNotExist(boolean failIfNotExist)
	{
		this.failIfNotExist = failIfNotExist;
	}

	public String getPropertyValue()
	{
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue)
	{
		this.propertyValue = propertyValue;
	}
	
}
