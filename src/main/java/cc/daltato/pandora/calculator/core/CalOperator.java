/*
 * Holds one operator's name, priority, arity type and the function that computes its result from
 * operand values. The calculator compares priorities to order evaluation and reads the arity to
 * pop one or two operands.
 */
package cc.daltato.pandora.calculator.core;

import cc.daltato.pandora.calculator.constant.OperatorType;
import cc.daltato.pandora.calculator.exception.CalculateException;
import cc.daltato.pandora.calculator.exception.FormulaErrorException;

import java.math.BigDecimal;
import java.util.function.Function;

public class CalOperator {
    private final String name;
    /**
     * The calculator applies a stacked operator first whenever its priority is not greater than
     * this one's.
     */
    private final Integer priority;
    /**
     * Receives operands from left to right: for a binary operator, args[0] is the left operand.
     */
    private final Function<BigDecimal[], BigDecimal> function;
    private final OperatorType operatorType;

    /**
     * 创建运算操作，方便扩展自操作
     * @param name 操作名称
     * @param priority 优先级
     * @param operatorType 操作类型,单目，双目
     * @param function 操作具体逻辑
     */
    public CalOperator(String name, Integer priority, OperatorType operatorType, Function<BigDecimal[], BigDecimal> function) {
        this.name = name;
        this.priority = priority;
        this.operatorType = operatorType;
        this.function = function;
    }

    /**
     * 执行方法
     *
     * @param nums 参数
     * @return 结果
     * @throws CalculateException 继承于RuntimeException
     */
    protected BigDecimal apply(BigDecimal... nums) {
        try {
            return function.apply(nums);
        } catch (Throwable t) {
            // A CalculateException is rethrown as it is; other failures become a
            // FormulaErrorException naming the operator and its type.
            if (t instanceof CalculateException) {
                throw (CalculateException)t;
            }
            if (t instanceof NullPointerException) {
                throw new FormulaErrorException("函数" + name + "参数为空");
            }
            throw new FormulaErrorException(operatorType.getName() + name + "参数异常：" + t.getMessage());
        }
    }

    public String getName() {
        return name;
    }
    public Integer getPriority() {
        return priority;
    }
    public OperatorType getOperatorType() {
        return operatorType;
    }
}
