/*
 * Holds one process-wide fixed pool of eight threads, created when the class first loads.
 */
package com.norvatia.ml.wrapper.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorPool
{
	private static final ExecutorService SERVICE = Executors.newFixedThreadPool(8);
	
	public static ExecutorService getService()
	{
		return SERVICE;
	}
}
