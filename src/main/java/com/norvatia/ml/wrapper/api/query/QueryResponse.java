/*
 * Shared result type returned by both Executor.execute and Query.query, serialised by each
 * implementation as a JSON array.
 */
package com.norvatia.ml.wrapper.api.query;

import org.json.JSONArray;

public interface QueryResponse
{
    public JSONArray toJSON ();
}
