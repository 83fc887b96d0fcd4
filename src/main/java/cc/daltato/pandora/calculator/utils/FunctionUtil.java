/*
 * Static statistics helpers over BigDecimal arrays: maximum, minimum, mean, population variance
 * and standard deviation. Variance is built on the mean already rounded to calculateScale.
 * Standard deviation takes the square root of the variance through double, so its result has
 * double precision instead of calculateScale digits.
 */
package cc.daltato.pandora.calculator.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FunctionUtil {

    private FunctionUtil() {
    }


    public static BigDecimal standardDeviation(BigDecimal[] x, int calculateScale) {
        return BigDecimal.valueOf(Math.sqrt(variance(x, calculateScale).doubleValue()));
    }

    public static BigDecimal max(BigDecimal[] x) {
        // An empty array throws ArrayIndexOutOfBoundsException here, and on ties the earliest
        // element is kept.
        BigDecimal max = x[0];
        for (int i = 1, len = x.length; i < len; i++) {
            if (x[i].compareTo(max) > 0) {
                max = x[i];
            }
        }
        return max;
    }

    public static BigDecimal min(BigDecimal[] x) {
        BigDecimal min = x[0];
        for (int i = 1, len = x.length; i < len; i++) {
            if (x[i].compareTo(min) < 0) {
                min = x[i];
            }
        }
        return min;
    }

    /**
     * 平均值
     */
    public static BigDecimal average(BigDecimal[] x, int calculateScale) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal arg : x) {
            sum = sum.add(arg);
        }
        // Rounds half up to calculateScale digits, e.g. {1,2} at scale 0 gives 3/2 = 1.5, which
        // rounds to 2. An empty array divides by zero and throws ArithmeticException.
        return sum.divide(new BigDecimal(x.length), calculateScale, RoundingMode.HALF_UP);
    }

    /**
     * 方差 (D(x) = E(x^2) - E(x)^2 <=> D(x) = E{[x - E(x)]^2} )
     */
    public static BigDecimal variance(BigDecimal[] x, int calculateScale) {
        // 平均值
        BigDecimal avg = average(x, calculateScale);
        // 差的平方和
        BigDecimal sum = BigDecimal.ZERO;
        // This divides by n, not n-1, so the result is the population variance.
        for (BigDecimal arg : x) {
            BigDecimal sub = arg.subtract(avg);
            sum = sum.add(sub.pow(2));
        }
        // 差的平方的平均数
        return sum.divide(new BigDecimal(x.length), calculateScale, RoundingMode.HALF_UP);
    }

}
