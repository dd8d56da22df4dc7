/*
 * Empty marker type implemented by Algorithm and MLToolTypes; declares no methods.
 */
package com.norvatia.ml.wrapper.api.algorithm;

public interface AlgorithmInterface
{
	
}
