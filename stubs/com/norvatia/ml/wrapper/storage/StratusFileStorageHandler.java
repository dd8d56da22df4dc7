/*
 * Stand-in for the STRATUS file storage service, which cannot be had here. It keeps each user's model zip,
 * data zip and property file in a local folder, <stratus.dir>/<zuid>/<modelId>/ (system property
 * stratus.dir, default: a folder "stratus" under java.io.tmpdir), copying them from and to the paths that
 * MLFiles names.
 */
package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;

public class StratusFileStorageHandler extends FileStorageHandler
{
	private static final String MODEL_ZIP = "model.zip";
	private static final String DATA_ZIP = "data.zip";
	private static final String PROPERTY = "property.json";

	private static String getStoredPath(String modelId, String zuid, String fileName)
	{
		String storageDir = System.getProperty("stratus.dir", System.getProperty("java.io.tmpdir") + File.separator + "stratus");
		return storageDir + File.separator + zuid + File.separator + modelId + File.separator + fileName;
	}

	private static String getModelZipPath(String modelId)
	{
		return MLFiles.getModelModelFolderPath(modelId) + ".zip";
	}

	@Override
	public void persistModel(String modelId, String zuid) throws MLException
	{
		FileUtils.copyFile(getModelZipPath(modelId), getStoredPath(modelId, zuid, MODEL_ZIP));
	}

	@Override
	public void persistData(String modelId, String zuid) throws MLException
	{
		FileUtils.copyFile(MLFiles.getDataZipPath(modelId), getStoredPath(modelId, zuid, DATA_ZIP));
	}

	@Override
	public void persistProperty(String modelId, String zuid) throws MLException
	{
		FileUtils.copyFile(MLFiles.getPropertyPath(modelId), getStoredPath(modelId, zuid, PROPERTY));
	}

	@Override
	public void fetchModel(String modelId, String zuid) throws MLException
	{
		FileUtils.copyFile(getStoredPath(modelId, zuid, MODEL_ZIP), getModelZipPath(modelId));
	}

	@Override
	public void fetchData(String modelId, String zuid) throws MLException
	{
		FileUtils.copyFile(getStoredPath(modelId, zuid, DATA_ZIP), MLFiles.getDataZipPath(modelId));
	}

	@Override
	public void fetchProperty(String modelId, String zuid) throws MLException
	{
		FileUtils.copyFile(getStoredPath(modelId, zuid, PROPERTY), MLFiles.getPropertyPath(modelId));
	}

	@Override
	public void deleteModel(String modelId, String zuid) throws MLException
	{
		FileUtils.deleteFile(getStoredPath(modelId, zuid, MODEL_ZIP));
	}

	@Override
	public void deleteData(String modelId, String zuid) throws MLException
	{
		FileUtils.deleteFile(getStoredPath(modelId, zuid, DATA_ZIP));
	}

	@Override
	public void deleteProperty(String modelId, String zuid) throws MLException
	{
		FileUtils.deleteFile(getStoredPath(modelId, zuid, PROPERTY));
	}
}
