/*
 * Collects configuration, operators and functions; build() then fills in defaults and creates a
 * Calculator that shares the builder's operator and function maps. build adds five default binary
 * operators and two unary ones, then the extension operators and functions. It checks that the
 * hidden operator exists and passes the longest operator or function name on as the token limit.
 * The built Calculator keeps a reference to this builder and calls build() again for every
 * function argument, so these settings also govern nested evaluation.
 */
package cc.daltato.pandora.calculator.core;

import cc.daltato.pandora.calculator.component.DefaultFunction;
import cc.daltato.pandora.calculator.component.DefaultOperator;
import cc.daltato.pandora.calculator.component.DefaultParamHandler;
import cc.daltato.pandora.calculator.constant.OperatorType;
import cc.daltato.pandora.calculator.constant.StandardPriority;
import cc.daltato.pandora.calculator.exception.DivideByZeroException;
import cc.daltato.pandora.calculator.exception.FormulaErrorException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class CalculatorBuilder {
    protected CalculatorBuilder() {
    }

    /**
     * Number of digits kept after the point in division, rounded HALF_UP; with 16, 1/3 gives
     * 0.3333333333333333.
     */
    private int calculateScale = 16;
    /**
     * Returned instead of dividing when the divisor is null or zero; build uses zero when none was
     * set, so 5/0 gives 0 by default.
     */
    private BigDecimal divideZeroResult;
    private ParamHandler paramHandler;

    public CalculatorBuilder calculateScale(int calculateScale) {
        this.calculateScale = calculateScale;
        return this;
    }

    public int getCalculateScale() {
        return calculateScale;
    }

    public CalculatorBuilder divideZeroResult(BigDecimal divideZeroResult) {
        this.divideZeroResult = divideZeroResult;
        return this;
    }

    public CalculatorBuilder paramHandler(ParamHandler paramHandler) {
        this.paramHandler = paramHandler;
        return this;
    }


    /**
     * Maps each operator name to its variants by type, so one name such as '-' can be both binary
     * and unary.
     */
    private final Map<String, Map<OperatorType, CalOperator>> operatorMap = new HashMap<>();

    public CalculatorBuilder addOperator(String name, Integer priority, OperatorType operatorType,
        Function<BigDecimal[], BigDecimal> function) {
        addOperator(new CalOperator(name, priority, operatorType, function));
        return this;
    }

    public CalculatorBuilder addOperator(CalOperator calOperator) {
        // A later operator with the same name and type replaces the earlier one.
        operatorMap.computeIfAbsent(calOperator.getName(), e -> new HashMap<>(16)).put(calOperator.getOperatorType(),
            calOperator);
        return this;
    }

    private final Map<String, CalFunction> functionMap = new HashMap<>();
    /**
     * Operator inserted for implicit multiplication; build falls back to '*' and fails if no
     * operator has that name.
     */
    private String hideOperator;

    public CalculatorBuilder hideOperator(String hideOperator) {
        this.hideOperator = hideOperator;
        return this;
    }

    private boolean findMaxLengthFunc = true;

    public CalculatorBuilder findMaxLengthFunc(boolean findMaxLengthFunc) {
        this.findMaxLengthFunc = findMaxLengthFunc;
        return this;
    }

    public CalculatorBuilder addFunction(String name, Function<BigDecimal[], BigDecimal> function) {
        // Each argument arrives as raw formula text and is evaluated through cal before the
        // function runs, so f(1+1,3) gives the function {2, 3}.
        return addFunction(name, (cal, params) -> {
            BigDecimal[] bigDecimals = new BigDecimal[params.length];
            for (int i = 0; i < params.length; i++) {
                bigDecimals[i] = cal.apply(params[i]);
            }
            return function.apply(bigDecimals);
        });
    }

    public CalculatorBuilder addFunction(String name,
        BiFunction<Function<String, BigDecimal>, String[], BigDecimal> function) {
        return addFunction(new CalFunction(name, function));
    }

    public CalculatorBuilder addFunction(CalFunction calFunction) {
        // A later function with the same name replaces the earlier one.
        functionMap.put(calFunction.getName(), calFunction);
        return this;
    }

    private void addExtendOptAndFunc() {
        // 加入拓展操作符
        DefaultOperator.addOperator(this);
        // 加入拓展函数
        DefaultFunction.addFunction(this);
    }

    /**
     * 构建计算公式
     *
     * @return 计算实例
     */
    public Calculator build() {
        // Defaults are written into the builder's own fields, so later builds from this builder
        // see them too.
        if (hideOperator == null) {
            hideOperator = "*";
        }
        if (divideZeroResult == null){
            divideZeroResult = BigDecimal.ZERO;
        }
        // Runs on every build and puts the default entries after any added earlier, replacing
        // those with the same name and type.
        addDefault(calculateScale, divideZeroResult);
        addExtendOptAndFunc();
        // Checked after the defaults and extensions are added, so the hidden operator may be one
        // of them.
        if (!operatorMap.containsKey(hideOperator)) {
            throw new FormulaErrorException("隐式转换字符" + hideOperator + "未定义实现");
        }
        // 最长的操作符和函数名称长度
        int maxOperatorLength = findMaxOperatorLength();
        int maxFunctionLength = findMaxFunctionLength();
        // For example, if log10 is the longest name, 5 becomes the lookahead limit for tokens.
        Calculator calculator = new Calculator(hideOperator, Math.max(maxOperatorLength, maxFunctionLength));
        // A default handler is supplied when none was given, so the built calculator always has
        // one.
        if (paramHandler == null) {
            // 默认处理器
            paramHandler = new DefaultParamHandler();
        }
        calculator.setParamHandler(this.paramHandler);
        calculator.setFindMaxLengthFunc(findMaxLengthFunc);
        // The maps are passed by reference, so operators or functions added to this builder later
        // also reach the built calculator.
        calculator.setCalFunctionMap(functionMap);
        calculator.setCalOperatorMap(operatorMap);
        // Lets the calculator rebuild from this builder to evaluate function arguments.
        calculator.setBuilder(this);
        return calculator;
    }

    private int findMaxOperatorLength() {
        int max = 0;
        for (String s : operatorMap.keySet()) {
            if (s.length() > max){
                max = s.length();
            }
        }
        return max;
    }

    private int findMaxFunctionLength() {
        int max = 0;
        for (String s : functionMap.keySet()) {
            if (s.length() > max){
                max = s.length();
            }
        }
        return max;
    }

    /*
     * 默认支持动作操作符
     */
    private void addDefault(int calculateScale, BigDecimal divideZeroResult) {
        this.addOperator("+", StandardPriority.LOW, OperatorType.BINARY, args -> args[0].add(args[1]));
        this.addOperator("+", StandardPriority.HIGHEST, OperatorType.UNARY, args -> args[0]);
        this.addOperator("-", StandardPriority.LOW, OperatorType.BINARY, args -> args[0].subtract(args[1]));
        this.addOperator("-", StandardPriority.HIGHEST, OperatorType.UNARY, args -> args[0].negate());
        this.addOperator("*", StandardPriority.MIDDLE, OperatorType.BINARY, args -> args[0].multiply(args[1]));
        this.addOperator("/", StandardPriority.MIDDLE, OperatorType.BINARY, args -> {
            // A null or zero divisor skips the division; build always passes a non-null
            // divideZeroResult to this method.
            if (args[1] == null || args[1].compareTo(BigDecimal.ZERO) == 0) {
                if (divideZeroResult != null){
                    return divideZeroResult;
                }
                throw new DivideByZeroException("除数为空或0");
            }
            return args[0].divide(args[1], calculateScale, RoundingMode.HALF_UP);
        });
        // BigDecimal.remainder keeps the dividend's sign, so -7 remainder 3 is -1.
        this.addOperator("%", StandardPriority.MIDDLE, OperatorType.BINARY, args -> args[0].remainder(args[1]));
    }
}
