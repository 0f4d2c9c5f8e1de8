/*
 * Reflective helpers for enum classes: the constants array comes from calling the enum's static
 * values method, the list wraps that array, and name lookup scans that list for a case-insensitive
 * match.
 */
package com.dalrotor.intelligid.addin.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class EnumUtils {
	
	@SuppressWarnings("unchecked") 
	public static Enum<?>[] getAllChoicesArray(Class<? extends Enum<? extends Enum<?>>> clazz) {
		Enum<?>[] tab;
		try {
			Method method = clazz.getMethod("values");
			// The receiver is null because values is static.
			tab = (Enum<?>[]) method.invoke(null);
		} catch (IllegalArgumentException e) {
			// Every reflection failure is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		return tab;
	}

	public static Enum<?> getValue(Class<? extends Enum<? extends Enum<?>>> clazz, String textValue) {
		Enum<?> enumFound = null;
		// A null text, like an unmatched one, returns null.
		if (textValue != null) {
			List<Enum<?>> choices = getAllChoices(clazz);
			for (Enum<?> choice : choices) {
				// Both sides are lowercased, so "red" finds RED; the first match in declaration
				// order wins.
				if (choice.name().toLowerCase().equals(textValue.toLowerCase())) {
					enumFound = choice;
					break;
				}
			}
		}
		return enumFound;
	}
	
	public static List<Enum<?>> getAllChoices(Class<? extends Enum<? extends Enum<?>>> clazz) {
		// Arrays.asList gives a fixed-size list over the array.
		return Arrays.asList(getAllChoicesArray(clazz));
	}
}
