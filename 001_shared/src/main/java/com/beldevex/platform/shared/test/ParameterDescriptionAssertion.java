/*
 * Scans every class that ClassUtils.getClasses finds in a package for fields that carry
 * ParameterDescriptor, are final and non-static, and are not marked hidden. Each one found is
 * reported as "ClassName.fieldName", and an empty result means none were found.
 */
package com.beldevex.platform.shared.test;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.utils.ClassUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.util.ReflectionUtils;

public class ParameterDescriptionAssertion
{
	public static final Collection<String> checkFieldsAreNotFinal(String packageName)
	{

		Collection<Class<?>> classes = ClassUtils.getClasses(packageName);
		
		final List<String> errors = new ArrayList<String>();
		for (Class<?> clazz : classes)
		{
			assertFieldsInClass(errors, clazz);
		}

		return errors;
	}

	private static void assertFieldsInClass(final List<String> errors, Class<?> clazz)
	{
		try
		{
			ReflectionUtils.doWithFields(clazz, new ReflectionUtils.FieldCallback()
			{

				public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException
				{
					ParameterDescriptor parameterDescriptor = field.getAnnotation(ParameterDescriptor.class);
					if (parameterDescriptor == null)
					{
						return;
					}

					int modifiers = field.getModifiers();
					if (Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers) && !parameterDescriptor.hidden())
					{
						// Throwing ends the field walk for this class, so the catch below records
						// at most one offending field per class; other offending fields in the
						// same class stay unreported until this one is changed.
						throw new IllegalArgumentException(clazz.getName() + "." + field.getName());
					}
				}

			});
		}
		catch (IllegalArgumentException e)
		{
			errors.add(e.getMessage());
		}
	}
}
