/*
 * Update mode that Algorithm.update passes through to the trainer's update.
 */
package com.norvatia.ml.wrapper.api;

public enum UpdateType
{
	INPLACE, INCREMENTAL
}
