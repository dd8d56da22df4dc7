package com.norvatia.ml.wrapper.conf;

import java.io.File;

/**
 * Paths of the model, data and property files under the base folder given by the system property
 * {@value #HOME_PROPERTY} (default: a folder "ml" under java.io.tmpdir).
 */
public class MLFiles
{
	public static final String HOME_PROPERTY = "ml.home";

	private static String getHome()
	{
		return System.getProperty(HOME_PROPERTY, System.getProperty("java.io.tmpdir") + File.separator + "ml");
	}

	public static String getModelFolderPath(String modelId)
	{
		return getHome() + File.separator + "models" + File.separator + modelId;
	}

	public static String getModelModelFolderPath(String modelId)
	{
		return getModelFolderPath(modelId) + File.separator + "model";
	}

	public static String getModelDataFolderPath(String modelId)
	{
		return getModelFolderPath(modelId) + File.separator + "data";
	}

	public static String getModelDataFilePath(String modelId)
	{
		return getModelDataFolderPath(modelId) + File.separator + "data.csv";
	}

	public static String getDataZipPath(String modelId)
	{
		return getModelDataFolderPath(modelId) + ".zip";
	}

	public static String getPropertyPath(String modelId)
	{
		return getModelFolderPath(modelId) + File.separator + "property.json";
	}

	public static String getMLToolsConfDir()
	{
		return getHome() + File.separator + "conf" + File.separator + "mltools";
	}
}
