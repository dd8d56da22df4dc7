package com.norvatia.ml.wrapper.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that only reads classes of the packages java.* and com.norvatia.*
 * (and arrays of them or of primitives).
 */
public class SecureObjectInputStream extends ObjectInputStream
{
	public SecureObjectInputStream(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		String name = desc.getName().replaceFirst("^\\[+L", "");
		if (!name.startsWith("java.") && !name.startsWith("com.norvatia.") && !name.matches("\\[+[ZBCSIJFD]"))
		{
			throw new InvalidClassException(desc.getName(), "Class is not allowed to be deserialized");
		}
		return super.resolveClass(desc);
	}
}
