/*
 * Lists the two storage back ends passed to train, query and update.
 */
package com.norvatia.ml.wrapper.api;

public enum Storage
{
	STRATUS, REDIS
}
