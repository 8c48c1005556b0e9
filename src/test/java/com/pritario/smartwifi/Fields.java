package com.pritario.smartwifi;

import java.lang.reflect.Field;

/** Reads a private field of the app's object, to see the parts a screen holds. */
public class Fields {
	@SuppressWarnings("unchecked")
	public static <T> T get(Object owner, String name) throws Exception {
		// Walks up to Object, so a field declared in a superclass is found too; a nearer class's
		// field of the same name wins.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
