/*
 * Registers a fixed set of named numeric functions on a CalculatorBuilder in one call:
 * trigonometric, hyperbolic, logarithmic and rounding functions, aggregate helpers, and a few
 * functions that select by null, zero or a condition. Most convert the argument from BigDecimal to
 * double, apply a java.lang.Math method and wrap the result with BigDecimal.valueOf, so their
 * precision is that of double. Functions that divide use BigDecimal division rounded HALF_UP to
 * the builder's calculate scale. Each lambda reads that scale when it is called, not at
 * registration. Arguments are read by fixed index, so each function needs at least as many
 * arguments as it reads.
 */
package cc.daltato.pandora.calculator.component;

import cc.daltato.pandora.calculator.core.CalculatorBuilder;
import cc.daltato.pandora.calculator.utils.FunctionUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * @ClassName DefaultFunction
 * @Description 默认函数，提供了常用的数学函数和简单的逻辑函数
 **/
public class DefaultFunction {
    private DefaultFunction() {
    }

    /**
     * Only nvl and colsc loop over their arguments. The other functions defined here read args[0],
     * args[1] or args[2] directly, and max, min, avg, var and std pass the whole array on to
     * FunctionUtil.
     */
    public static void addFunction(CalculatorBuilder builder) {
        /*******************************************************************************
         * 三角函数
         ******************************************************************************/
        builder.addFunction("sin", args -> BigDecimal.valueOf(Math.sin(args[0].doubleValue())));

        builder.addFunction("cos", args -> BigDecimal.valueOf(Math.cos(args[0].doubleValue())));

        builder.addFunction("tan", args -> BigDecimal.valueOf(Math.tan(args[0].doubleValue())));

        builder.addFunction("cot", args -> {
            // The zero check fires only when Math.tan returns exactly 0.0, as at argument 0. Near
            // multiples of pi it returns a tiny nonzero value, and the division gives a large
            // result.
            BigDecimal tan = BigDecimal.valueOf(Math.tan(args[0].doubleValue()));
            if (tan.compareTo(BigDecimal.ZERO) == 0) {
                throw new ArithmeticException("cot-正切值为0，不能计算余切值");
            } else {
                // The reciprocal is computed by BigDecimal division so the result is rounded to
                // the calculate scale; a tan of 0.5 gives 2 at that scale.
                return BigDecimal.ONE.divide(tan, builder.getCalculateScale(), RoundingMode.HALF_UP);
            }
        });

        /*******************************************************************************
         * 自然对数
         ******************************************************************************/
        builder.addFunction("log", args -> BigDecimal.valueOf(Math.log(args[0].doubleValue())));

        /*******************************************************************************
         * 以2为底的对数
         ******************************************************************************/
        BigDecimal log2d = BigDecimal.valueOf(Math.log(2));
        // Divides ln x by ln 2, which is computed once above and shared by every call. log2(8) is
        // about 2.0794 / 0.6931 = 3, rounded HALF_UP to the calculate scale. For x of 0 or below,
        // Math.log gives -Infinity or NaN, which BigDecimal.valueOf rejects with
        // NumberFormatException.
        builder.addFunction("log2", args -> BigDecimal.valueOf(Math.log(args[0].doubleValue()))
                .divide(log2d, builder.getCalculateScale(), RoundingMode.HALF_UP));

        /*******************************************************************************
         * 以10为底的对数
         ******************************************************************************/
        builder.addFunction("log10", args -> BigDecimal.valueOf(Math.log10(args[0].doubleValue())));

        // Math.log1p keeps accuracy for arguments near 0, where log(1 + x) would lose it.
        builder.addFunction("log1p", args -> BigDecimal.valueOf(Math.log1p(args[0].doubleValue())));

        // Stays in BigDecimal, so unlike the double-based functions it keeps the argument's full
        // precision and scale.
        builder.addFunction("abs", args -> args[0].abs());

        // acos and asin return NaN outside [-1, 1], and BigDecimal.valueOf then throws
        // NumberFormatException.
        builder.addFunction("acos", args -> BigDecimal.valueOf(Math.acos(args[0].doubleValue())));

        builder.addFunction("asin", args -> BigDecimal.valueOf(Math.asin(args[0].doubleValue())));

        builder.addFunction("atan", args -> BigDecimal.valueOf(Math.atan(args[0].doubleValue())));

        // Defined for negative inputs: cbrt(-8) = -2.
        builder.addFunction("cbrt", args -> BigDecimal.valueOf(Math.cbrt(args[0].doubleValue())));

        builder.addFunction("floor", args -> BigDecimal.valueOf(Math.floor(args[0].doubleValue())));
        // 双曲正弦函数
        builder.addFunction("sinh", args -> BigDecimal.valueOf(Math.sinh(args[0].doubleValue())));
        // 开平方函数
        builder.addFunction("sqrt", args -> BigDecimal.valueOf(Math.sqrt(args[0].doubleValue())));
        // 双曲正切函数
        builder.addFunction("tanh", args -> BigDecimal.valueOf(Math.tanh(args[0].doubleValue())));
        // 双曲余弦函数
        builder.addFunction("cosh", args -> BigDecimal.valueOf(Math.cosh(args[0].doubleValue())));
        // 求大于等于给定值的最小整数值
        builder.addFunction("ceil", args -> BigDecimal.valueOf(Math.ceil(args[0].doubleValue())));
        // 幂函数，指数按整数处理
        builder.addFunction("pow", args -> args[1].intValue() < 0
                ? BigDecimal.ONE.divide(args[0].pow(-args[1].intValue()), builder.getCalculateScale(), RoundingMode.HALF_UP)
                : args[0].pow(args[1].intValue()));
        // e的n次方
        builder.addFunction("exp", args -> BigDecimal.valueOf(Math.exp(args[0].doubleValue())));
        // e的n次方减1
        builder.addFunction("expm1", args -> BigDecimal.valueOf(Math.expm1(args[0].doubleValue())));

        // Created once and returned for every negative signum input.
        BigDecimal negateOne = BigDecimal.ONE.negate();
        // 数字的符号（正数返回1，负数返回-1，0返回0）
        builder.addFunction("signum", args -> {
            // compareTo treats 0.00 and 0 as equal, so zero of any scale returns ZERO.
            if (args[0].compareTo(BigDecimal.ZERO) > 0) {
                return BigDecimal.ONE;
            }
            if (args[0].compareTo(BigDecimal.ZERO) < 0) {
                return negateOne;
            }
            return BigDecimal.ZERO;
        });

        /*******************************************************************************
         * 其他的三角函数及双曲函数
         ******************************************************************************/
        builder.addFunction("csc", args -> {
            // As with cot, this only catches an exact 0.0 from Math.sin, for example at argument
            // 0.
            BigDecimal sin = BigDecimal.valueOf(Math.sin(args[0].doubleValue()));
            if (sin.compareTo(BigDecimal.ZERO) == 0) {
                throw new ArithmeticException("csc-正弦值值0，不能计算余割值");
            } else {
                return BigDecimal.ONE.divide(sin, builder.getCalculateScale(), RoundingMode.HALF_UP);
            }
        });

        // Needs Math.cos to return exactly 0.0. Near pi/2 it returns a tiny nonzero value, so the
        // result there is a large reciprocal rather than an exception.
        builder.addFunction("sec", args -> {
            BigDecimal cos = BigDecimal.valueOf(Math.cos(args[0].doubleValue()));
            if (cos.compareTo(BigDecimal.ZERO) == 0) {
                throw new ArithmeticException("sec-余弦值值0，不能计算正割值");
            } else {
                return BigDecimal.ONE.divide(cos, builder.getCalculateScale(), RoundingMode.HALF_UP);
            }
        });

        // A zero argument is returned as it is instead of being divided, because sinh(0) is 0 and
        // the BigDecimal division would throw.
        builder.addFunction("csch", args -> {
            if (args[0].compareTo(BigDecimal.ZERO) == 0) {
                return args[0];
            }
            double sinh = Math.sinh(args[0].doubleValue());
            return BigDecimal.ONE.divide(BigDecimal.valueOf(sinh), builder.getCalculateScale(), RoundingMode.HALF_UP);
        });

        // cosh is at least 1 for finite input, so the divisor is never zero. For large |x| it
        // overflows to Infinity and BigDecimal.valueOf throws NumberFormatException.
        builder.addFunction("sech", args -> {
            double cosh = Math.cosh(args[0].doubleValue());
            return BigDecimal.ONE.divide(BigDecimal.valueOf(cosh), builder.getCalculateScale(), RoundingMode.HALF_UP);
        });
        // At x = 0 sinh is 0, so the BigDecimal division throws ArithmeticException.
        builder.addFunction("coth", args -> {
            double cosh = Math.cosh(args[0].doubleValue());
            double sinh = Math.sinh(args[0].doubleValue());
            return BigDecimal.valueOf(cosh).divide(BigDecimal.valueOf(sinh), builder.getCalculateScale(), RoundingMode.HALF_UP);
        });

        // The first argument is the base and the second the value: logb(2, 8) = ln 8 / ln 2 = 3 at
        // the calculate scale. A base of 1 makes the divisor 0, and the division throws
        // ArithmeticException.
        builder.addFunction("logb", args -> BigDecimal.valueOf(Math.log(args[1].doubleValue()))
                .divide(BigDecimal.valueOf(Math.log(args[0].doubleValue())), builder.getCalculateScale(), RoundingMode.HALF_UP));

        builder.addFunction("toradian", args -> BigDecimal.valueOf(Math.toRadians(args[0].doubleValue())));

        builder.addFunction("todegree", args -> BigDecimal.valueOf(Math.toDegrees(args[0].doubleValue())));

        // 两个参数相等时返回0，否则返回第一个参数
        builder.addFunction("nullif", args -> args[0].compareTo(args[1]) == 0 ? BigDecimal.ZERO : args[0]);

        // 最大值
        builder.addFunction("max", FunctionUtil::max);

        // 最小值
        builder.addFunction("min", FunctionUtil::min);

        // Alias of max that shares the same FunctionUtil method reference; least below does the
        // same for min.
        builder.addFunction("greatest", FunctionUtil::max);

        builder.addFunction("least", FunctionUtil::min);

        // Same computation as log, under a second name.
        builder.addFunction("ln", args -> BigDecimal.valueOf(Math.log(args[0].doubleValue())));

        // 第一个参数不为0时返回第一个参数，否则返回第二个参数
        builder.addFunction("nvlBond", args -> args[0].compareTo(BigDecimal.ZERO) == 0 ? args[1] : args[0]);

        /**
         * 从左向右检查每个参数，返回第一个非空参数值，否则，返回 NULL。
         */
        builder.addFunction("nvl", args -> {
            // Null elements are skipped. The result is null when every argument is null or none
            // are given.
            for (BigDecimal arg : args) {
                if (arg != null) {
                    return arg;
                }
            }
            return null;
        });

        // 从左向右检查每个参数，返回第一个非空且不为0的参数值，否则，返回 NULL。
        builder.addFunction("colsc", args -> {
            // Skips both null and zero, compared by value so 0.0 counts as zero; colsc(null, 0, 7,
            // 3) returns 7.
            for (BigDecimal arg : args) {
                if (arg != null && arg.compareTo(BigDecimal.ZERO) != 0) {
                    return arg;
                }
            }
            return null;
        });

        // This two-parameter form receives cal, which is applied only to args[0] and to the branch
        // that is chosen. The condition holds only when it evaluates to exactly 1 by compareTo,
        // which is what the comparison operators return. Any other value, 2 included, selects
        // args[2].
        builder.addFunction("if", (cal, args) -> {
            if (cal.apply(args[0]).compareTo(BigDecimal.ONE) == 0) {
                return cal.apply(args[1]);
            } else {
                return cal.apply(args[2]);
            }
        });

        // avg, var and std pass the whole argument array to FunctionUtil, together with the scale
        // read at call time.
        builder.addFunction("avg", (args) -> FunctionUtil.average(args, builder.getCalculateScale()));
        builder.addFunction("var", (args) -> FunctionUtil.variance(args, builder.getCalculateScale()));
        builder.addFunction("std", (args) -> FunctionUtil.standardDeviation(args, builder.getCalculateScale()));
    }
}
