/*
 * Names preprocessing operations as string constants, each equal to its own name. These are plain
 * strings rather than an enum, so callers compare them with equals and nothing limits a value to
 * this set.
 */
package com.norvatia.ml.wrapper.api.spark.preprocess;

public class PreprocessType {
    public static final String REMOVE_NULL        = "REMOVE_NULL";
    public static final String REMOVE_AND_REPLACE_NULL        = "REMOVE_AND_REPLACE_NULL";
    public static final String REPLACE_NEG_WITH_POS = "REPLACE_NEG_WITH_POS";
    public static final String REMOVE_SYMBOL = "REMOVE_SYMBOL";

    public static final String REPLACE_NEG_WITH_MEAN = "REPLACE_NEG_WITH_MEAN";

    public static final String REPLACE_NULL_WITH_MEAN    = "REPLACE_NULL_WITH_MEAN";
    public static final String REPLACE_NULL_WITH_FREQUENT    = "REPLACE_NULL_WITH_FREQUENT";

    public static final String PCA = "PCA";
    public static final String CORRELATION = "CORRELATION";
    public static final String STRATIFIED_SAMPLING = "STRATIFIED_SAMPLING";

}
