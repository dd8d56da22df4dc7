/*
 * Names the three operations a caller can request: train, query, update.
 */
package com.norvatia.ml.wrapper.api;

public enum Method
{
	TRAIN, QUERY, UPDATE
	;
}
