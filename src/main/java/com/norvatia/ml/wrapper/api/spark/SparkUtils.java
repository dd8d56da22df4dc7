/*
 * Holds one process-wide local Spark session and a Java context that wraps its SparkContext. The
 * static initializer creates both when the class first loads, so the getters return ready objects
 * from the first call on.
 */
package com.norvatia.ml.wrapper.api.spark;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class SparkUtils {

    private static JavaSparkContext jsc;
    private static SparkSession sparkSession;


    public static void init(){
        String appName = "ML";
        SparkConf conf = new SparkConf();

        // local[*] runs Spark inside this JVM with one worker thread per available core, and the
        // web UI is turned off. getOrCreate hands back an already running session if there is one.
        sparkSession = SparkSession.builder()
                               .master("local[*]")
                               .config(conf)
                               .appName(appName)
                               .config("spark.ui.enabled", false)
                               .getOrCreate();
        // Built from the session's own SparkContext, so the two handles share one context.
        jsc = new JavaSparkContext(sparkSession.sparkContext());
    }

    public static JavaSparkContext getSparkContext(){
        return jsc;
    }

    public static SparkSession getSparkSession(){
        return sparkSession;
    }

    static{
        init();
    }
}
