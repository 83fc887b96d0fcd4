/*
 * Registers binary operators on a CalculatorBuilder: power, comparisons and a logical and. ^ goes
 * through Math.pow on doubles, so unlike the pow function it accepts fractional exponents.
 * Comparisons and && yield BigDecimal 1 or 0 rather than booleans, so their results can feed
 * arithmetic and the if function's test for 1. Equality uses compareTo, so 2.0 and 2 compare
 * equal.
 */
package cc.daltato.pandora.calculator.component;

import cc.daltato.pandora.calculator.core.CalculatorBuilder;

import java.math.BigDecimal;

import static cc.daltato.pandora.calculator.constant.OperatorType.BINARY;
import static cc.daltato.pandora.calculator.constant.StandardPriority.HIGH;
import static cc.daltato.pandora.calculator.constant.StandardPriority.LOWEST;

/**
 * @ClassName: DefaultOperator
 * @Description: 默认提供了常用的双目操作符和比较符
 **/
public class DefaultOperator {

    private DefaultOperator() {
    }

    /**
     * 为计算器添加默认操作符
     *
     * @param builder 需要添加默认操作符的{@link CalculatorBuilder}
     */
    public static void addOperator(CalculatorBuilder builder) {
        //乘方
        builder.addOperator("^", HIGH, BINARY,
                args -> BigDecimal.valueOf(Math.pow(args[0].doubleValue(), args[1].doubleValue())));

        // Every comparison has LOWEST priority (100), below ^ at HIGH (400).
        builder.addOperator(">=", LOWEST, BINARY,
                args -> args[0].compareTo(args[1]) >= 0 ? BigDecimal.ONE : BigDecimal.ZERO);

        builder.addOperator(">", LOWEST, BINARY,
                args -> args[0].compareTo(args[1]) > 0 ? BigDecimal.ONE : BigDecimal.ZERO);

        builder.addOperator("<=", LOWEST, BINARY,
                args -> args[0].compareTo(args[1]) <= 0 ? BigDecimal.ONE : BigDecimal.ZERO);

        builder.addOperator("<", LOWEST, BINARY,
                args -> args[0].compareTo(args[1]) < 0 ? BigDecimal.ONE : BigDecimal.ZERO);

        builder.addOperator("=", LOWEST, BINARY,
                args -> args[0].compareTo(args[1]) == 0 ? BigDecimal.ONE : BigDecimal.ZERO);

        // Same test as =, registered under a second spelling.
        builder.addOperator("==", LOWEST, BINARY,
                args -> args[0].compareTo(args[1]) == 0 ? BigDecimal.ONE : BigDecimal.ZERO);

        builder.addOperator("<>", LOWEST, BINARY,
                args -> args[0].compareTo(args[1]) != 0 ? BigDecimal.ONE : BigDecimal.ZERO);

        // args[0]，args[1]任意一个为0则返回0，都不为0时返回1
        builder.addOperator("&&", LOWEST / 2, BINARY, args -> {
            // Any nonzero value counts as true: 3 && -2 gives 1 and 0 && 5 gives 0. The priority
            // LOWEST / 2 = 50 is below the comparisons' 100.
            if (args[0].compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }
            if (args[1].compareTo(BigDecimal.ZERO) == 0) {
                return BigDecimal.ZERO;
            }
            return BigDecimal.ONE;
        });
    }
}
