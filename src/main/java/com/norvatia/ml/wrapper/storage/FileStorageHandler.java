/*
 * Defines persist, fetch and delete operations for a model's model, data and property files, each
 * keyed by a model id and a zuid. Callers get a concrete handler from getImplementation, then call
 * these operations, which report failure as MLException.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

/**
 * The remote file storage (STRATUS) of a user's model, data and property files.
 * The implementation is the class named by the system property {@value #HANDLER_PROPERTY}.
 */
public abstract class FileStorageHandler
{
	public static final String HANDLER_PROPERTY = "ml.storage.handler";

	public static FileStorageHandler getImplementation() throws MLException
	{
		String classPath = System.getProperty(HANDLER_PROPERTY);
		// An unset property raises an MLException with the default internal-server-error status
		// and no cause instead of returning null.
		if (classPath == null)
		{
			throw new MLException("System property " + HANDLER_PROPERTY + " is not set", null);
		}
		// The property is read again on each call; the cast throws ClassCastException if the
		// returned object is not a FileStorageHandler.
		return (FileStorageHandler) Utils.getObject(classPath);
	}

	public abstract void persistModel(String modelId, String zuid) throws MLException;

	public abstract void persistData(String modelId, String zuid) throws MLException;

	public abstract void persistProperty(String modelId, String zuid) throws MLException;

	public abstract void fetchModel(String modelId, String zuid) throws MLException;

	public abstract void fetchData(String modelId, String zuid) throws MLException;

	public abstract void fetchProperty(String modelId, String zuid) throws MLException;

	public abstract void deleteModel(String modelId, String zuid) throws MLException;

	public abstract void deleteData(String modelId, String zuid) throws MLException;

	public abstract void deleteProperty(String modelId, String zuid) throws MLException;
}
