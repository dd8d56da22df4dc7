/*
 * Lists the two status kinds that an MLException can carry.
 */
package com.norvatia.ml.wrapper.exception;

public enum StatusCode
{
	BAD_REQUEST, INTERNAL_SERVER_ERROR
}
