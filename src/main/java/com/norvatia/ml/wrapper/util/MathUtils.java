/*
 * Rounding, vector and basic statistics helpers for doubles. The two shared DecimalFormat
 * instances use Locale.ROOT, so their text always has a '.' separator that Double.parseDouble
 * reads back. The scalar methods that use them are synchronized because DecimalFormat is not
 * thread-safe. cosineSimilarity rounds its result through parseDouble.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.DoubleStream;

/**
 *
 * Utility class for math functions.
 */
public class MathUtils {

    /**
     * The pattern keeps at most two fraction digits with DecimalFormat's half-even rounding and
     * drops trailing zeros; for example 3.14159 gives "3.14" and 0.5 gives ".5", and both parse
     * back as doubles.
     */
    public static DecimalFormat twoDecimalFormat = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.ROOT));
    public static DecimalFormat fourDecimalFormat = new DecimalFormat(".####", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public static synchronized double twoDecimalFormat(Double number) {
        try {

            return Double.parseDouble(twoDecimalFormat.format(number));
        } catch (NumberFormatException nFException) {
            return 0.0;
        }
    }

    public static double[] twoDecimalFormat(double[] doubleArray) {
        // Each element is boxed into the synchronized Double overload, so the lock is taken once
        // per value.
        return DoubleStream.of(doubleArray).map(value -> twoDecimalFormat(value)).toArray();
    }

    public static synchronized double fourDecimalFormat(Double number) {
        try {
            return Double.parseDouble(fourDecimalFormat.format(number));
        } catch (NumberFormatException nFException) {
            // When parsing fails, an infinite input maps to plus or minus Double.MAX_VALUE and any
            // other input to 0.0.
            if (Double.isInfinite(number)) {
                return number > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
            }
            return 0.0;
        }
    }

    public static double formatDouble(double value, int decimalPlaces) {
        double scale = Math.pow(10, decimalPlaces);
        // Rounds half up through Math.round; for example 1.23456 with 3 places gives 1234.56,
        // which rounds to 1235, so the result is 1.235.
        return Math.round(value * scale) / scale;
    }

    public static double[] fourDecimalFormat(double[] doubleArray) {
        return DoubleStream.of(doubleArray).map(value -> fourDecimalFormat(value)).toArray();
    }

    public static final double cosineSimilarity(double[] vectorA, double[] vectorB) {

        try {
            double dotProduct = 0.0;
            double normA = 0.0;
            double normB = 0.0;
            // The loop runs over vectorA's length, so a shorter vectorB throws and the catch
            // returns 0.0.
            for (int i = 0; i < vectorA.length; i++) {
                dotProduct += vectorA[i] * vectorB[i];
                normA += Math.pow(vectorA[i], 2);
                normB += Math.pow(vectorB[i], 2);
            }
            // A zero vector gives 0/0 = NaN, which parseDouble turns into 0.0; for example [1,0]
            // and [1,1] give 1/(1·1.414) ≈ 0.7071, returned as 0.71.
            double sim = dotProduct / (Math.sqrt(normA) * Math.sqrt(normB));
            return parseDouble(sim);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static double[] vectorAvg(List<double[]> vectors) throws MLException {
        // The dimension comes from the first vector, so the list must not be empty; for example
        // [1,2] and [3,4] average to [2,3].
        int vectorDim = vectors.get(0).length;
        double[] avgVector = new double[vectorDim];
        for (int i = 0; i < vectorDim; i++) {
            double total = 0.0;
            for (int j = 0; j < vectors.size(); j++) {
                total += vectors.get(j)[i];
            }
            total /= vectors.size();
            avgVector[i] = total;
        }
        return avgVector;
    }

    public static double parseDouble(double value) throws MLException {
        try {
            // Rounds half up to two places with a '.' separator; NaN survives the parse and is
            // replaced by 0.0 below.
            String parsedVal = String.format(Locale.ROOT, "%.2f", value);
            value = Double.parseDouble(parsedVal);
            if (!(Double.isNaN(value))) {
                return value;
            }
            return 0.0;
        } catch (NumberFormatException e) {
            throw new MLException(StatusCode.BAD_REQUEST, "Incorrect value for parsing double", null);
        }
    }

    public static final double sum(double[] inputArray) {
        return DoubleStream.of(inputArray).sum();
    }

    public static final double absoluteSum(double[] inputArray) {

        return DoubleStream.of(inputArray).map(Math::abs).sum();
    }

    public static final double l1norm(double[][] inputArray) {

        return Arrays.stream(inputArray).mapToDouble(MathUtils::absoluteSum).sum();
    }

    public static final double mean(double[] inputArray) {

        // getAsDouble throws NoSuchElementException for an empty array.
        return DoubleStream.of(inputArray).parallel().average().getAsDouble();
    }

    public static final double standardDeviation(double[] inputArray, double mean) {

        // Sample deviation with an n-1 divisor; a one-element array gives 0/0 = NaN.
        return Math.sqrt(DoubleStream.of(inputArray).parallel().map(temp -> Math.pow(temp - mean, 2)).sum() / (inputArray.length - 1));

    }

    public static double[] normalDistribution(double[] inputArray, double mean, double stdev) {

        // Turns values into z-scores; a stdev of 0 yields infinities or NaN.
        return DoubleStream.of(inputArray).map(value -> (value - mean) / stdev).toArray();

    }

    public static final SortedSet<Integer> factors(int number) {

        SortedSet<Integer> factors = new TreeSet<>();
        int highestFactor = number;
        // The bound shrinks to each matched cofactor, so the loop stops near the square root. For
        // 12 it adds 1/12, 2/6 and 3/4, then 4 lowers the bound to 3 and the result is
        // {1,2,3,4,6,12}. Zero or negative input leaves the set empty.
        for (int eachFactor = 1; eachFactor <= highestFactor; eachFactor++) {
            if (number % eachFactor == 0) {

                highestFactor = number / eachFactor;
                factors.add(eachFactor);
                factors.add(highestFactor);

            }
        }
        return factors;
    }

    public static double[] getVectorArray(String queryString) {
        // For example "1.5,2,3" gives [1.5, 2.0, 3.0]; a non-numeric entry throws
        // NumberFormatException.
        return (Arrays.stream(queryString.split(",")).mapToDouble(Double::parseDouble).toArray());
    }

}
