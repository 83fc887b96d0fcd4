/*
 * Wraps a named formula function that receives its arguments as raw text together with a callback
 * that evaluates a sub-formula. Any failure other than a CalculateException is turned into a
 * FormulaErrorException carrying the function name.
 */
package cc.daltato.pandora.calculator.core;

import cc.daltato.pandora.calculator.exception.CalculateException;
import cc.daltato.pandora.calculator.exception.FormulaErrorException;

import java.math.BigDecimal;
import java.util.function.BiFunction;
import java.util.function.Function;

public class CalFunction {
    private final String name;
    /**
     * Receives the sub-formula evaluator and the argument texts, in source order.
     */
    private final BiFunction<Function<String, BigDecimal>, String[], BigDecimal> function;

    public CalFunction(String name, BiFunction<Function<String, BigDecimal>, String[], BigDecimal> function) {
        this.name = name;
        this.function = function;
    }

    /**
     * 执行方法
     *
     * @param cal  子表达式计算函数
     * @param params 参数
     * @return 结果
     * @throws CalculateException 计算异常
     */
    protected BigDecimal apply(Function<String, BigDecimal> cal, String... params) {
        try {
            return function.apply(cal, params);
        } catch (Throwable t) {
            // A CalculateException passes through unchanged; a NullPointerException becomes an
            // empty-parameter error; anything else keeps its message. Each of these keeps the
            // original as the cause.
            if (t instanceof CalculateException) {
                throw (CalculateException)t;
            }
            if (t instanceof NullPointerException) {
                throw new FormulaErrorException("函数" + name + "参数为空", t);
            }
            throw new FormulaErrorException("函数" + name + "计算错误：" + t.getMessage(), t);
        }
    }

    public String getName() {
        return name;
    }
}
