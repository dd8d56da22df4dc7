/*
 * Two-argument callback like java.util.function.BiConsumer, but allowed to throw MLException.
 */
package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

@FunctionalInterface
public interface BiConsumer<T1, T2>
{
	void accept(T1 t1, T2 t2) throws MLException;
}
