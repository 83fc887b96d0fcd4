/*
 * Evaluates an infix formula string to a BigDecimal using two stacks: numsStack for operands, and
 * flagStack for operators, '(', ',' and function names. execute strips whitespace and scans
 * characters into a growing token. It resolves each token as a number, parameter, operator or
 * function, and applies stacked operators by priority when a new operator arrives or a bracket
 * closes. Function arguments are not parsed in place: their raw text is collected, and each
 * argument is later evaluated by a fresh Calculator from the same builder. The stacks and flags
 * are instance state reset at the start of every execute, so one instance must not run two
 * formulas at once.
 */
package cc.daltato.pandora.calculator.core;

import cc.daltato.pandora.calculator.constant.OperatorType;
import cc.daltato.pandora.calculator.constant.TokenType;
import cc.daltato.pandora.calculator.exception.CalculateException;
import cc.daltato.pandora.calculator.exception.FormulaErrorException;
import cc.daltato.pandora.calculator.exception.ParamsErrorException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * 基于栈的数学公式实现，
 * 默认运算符：+、-、*、/、%、()
 * 自定义运算符和函数通过CalculatorBuilder添加
 **/
public class Calculator {
    /**
     * Decides which tokens are parameters and supplies their values; when it is null, no token
     * counts as a parameter.
     */
    private ParamHandler paramHandler;
    /**
     * Length of the longest operator or function name, set by the builder; together with the
     * longest parameter name it caps how far a token is extended ahead.
     */
    private final int maxTokenLength;
    /**
     * Pushed between a number, or a parameter that is not a function, and a directly following
     * '('. With '*', the formula 2(3+1) pushes 2 and then '*', the group reduces to 4, and the
     * final pass gives 8.
     */
    private final String hideOperator;

    public void setParamHandler(ParamHandler paramHandler) {
        this.paramHandler = paramHandler;
    }


    protected Calculator(String hideOperator, int maxTokenLength) {
        this.hideOperator = hideOperator;
        this.maxTokenLength = maxTokenLength;
    }

    /**
     * Public, and false unless set; the builder passes its own setting, which starts as true.
     */
    public boolean findMaxLengthFunc;

    /**
     * 公式log10(10)的log在公式里面既是参数也是运算符 这个时候参数用log10则会自动填充到参数名称里面，造成解析困难，基于此用户可自主判断
     * 默认true会优先判断长度更长的字符，例如log10会优先判断log10而不是判断为log然后剩余判断0
     *
     * @param findMaxLengthFunc 是否寻找最长的参数还是运算符，默认true
     */
    public void setFindMaxLengthFunc(boolean findMaxLengthFunc) {
        this.findMaxLengthFunc = findMaxLengthFunc;
    }

    public void setBuilder(CalculatorBuilder builder) {
        // calSubExpFunc dereferences this builder for every function argument, so it must be set
        // before running any formula that calls a function.
        this.builder = builder;
    }

    public static CalculatorBuilder newBuilder() {
        return new CalculatorBuilder();
    }

    /**
     * 使用默认配置解析计算公式
     * @param formula          计算公式
     * @param paramHandler     参数处理器
     * @return 计算结果
     * @throws CalculateException 计算异常
     */
    public static BigDecimal calculate(String formula, ParamHandler paramHandler) throws CalculateException {
        return Calculator.newBuilder().paramHandler(paramHandler).build().execute(formula);
    }

    /**
     * 使用默认配置解析计算公式
     * @param formula          计算公式
     * @return 计算结果
     * @throws CalculateException 计算异常
     */
    public static BigDecimal calculate(String formula) throws CalculateException {
        return Calculator.newBuilder().build().execute(formula);
    }

    private static final Pattern BLANK_PATTERN = Pattern.compile("\\s+");
    /**
     * Holds binary operator names, unary operators stored as UNARY_PREFIX plus name, '(', ',' and
     * function names.
     */
    private final Stack<String> flagStack = new Stack<>();
    /**
     * Holds BigDecimal operands and, while a function is open, String buffers holding the raw text
     * of each argument.
     */
    private final Stack<Object> numsStack = new Stack<>();
    /**
     * True from a function's '(' until its matching ')'; during that span characters are copied
     * into the argument buffer instead of being parsed.
     */
    private boolean funcOpen = false;
    // 函数参数内未闭合的括号数
    private int bracketCount = 0;
    /**
     * A fresh Calculator is needed because this instance's stacks are still in use by the running
     * execute.
     */
    private final Function<String, BigDecimal> calSubExpFunc = exp -> this.builder.build().execute(exp);

    private CalculatorBuilder builder;

    /**
     * 按照运算公式计算得最终结果
     *
     * @param formula 计算公式
     * @return 计算结果
     * @throws CalculateException 计算异常
     */
    public BigDecimal execute(String formula) throws CalculateException {
        if (formula == null || formula.isEmpty()) {
            throw new FormulaErrorException("表达式为空");
        }
        flagStack.clear();
        numsStack.clear();
        funcOpen = false;
        bracketCount = 0;
        // Whitespace is removed before scanning, so '1 2' reads as the number 12.
        String expression = BLANK_PATTERN.matcher(formula).replaceAll(EMPTY_STRING);
        int subTokenLength = Math.max(getMaxParamLength(), this.maxTokenLength);
        char[] chars = expression.toCharArray();
        TokenType lastTokenType = TokenType.NONE;
        StringBuilder tempBuilder = new StringBuilder();

        for (int expIdx = 0; expIdx < chars.length; expIdx++) {
            char ch = chars[expIdx];
            tempBuilder.append(ch);
            // 当前标记
            String flag = tempBuilder.toString();
            // Outside nested brackets, a ',' ends an argument. Pending operators down to the
            // nearest '(' or ',' are applied, and inside a function a new empty String buffer is
            // pushed for the next argument.
            if (bracketCount == 0 && flag.equals(COMMA)) {
                tempBuilder.setLength(0);
                // 只要是 ， 都将类型设置为非
                lastTokenType = TokenType.NONE;
                // 运算完剩余操作符
                String lastOp = flagStack.peek();
                while (!lastOp.equals(BRACKET_LEFT_STR) && !lastOp.equals(COMMA)) {
                    flagStack.pop();
                    this.calOperator(getCalOperator(lastOp));
                    lastOp = flagStack.peek();
                }
                if (funcOpen) {
                    numsStack.push(EMPTY_STRING);

                }
                // 将逗号放进操作符栈
                flagStack.push(flag);
                continue;
            }
            // 如果是右括号,取参数逗号
            if (bracketCount == 0 && flag.equals(BRACKET_RIGHT_STR)) {
                if (flagStack.isEmpty()) {
                    throw new FormulaErrorException("公式格式异常");
                }
                tempBuilder.setLength(0);
                // 运算完剩余操作符
                lastTokenType = TokenType.CONTROLLER;
                Stack<Object> paramStack = new Stack<>();
                String lastOp = flagStack.pop();
                boolean hasInnerOp = false;
                while (!lastOp.equals(BRACKET_LEFT_STR)) {
                    hasInnerOp = true;
                    if (lastOp.equals(COMMA)) {
                        // 如果遇到逗号，则放在参数栈中
                        paramStack.push(numsStack.pop());
                    } else if (this.isOperator(lastOp)) {
                        this.calOperator(getCalOperator(lastOp));
                    } else {
                        throw new FormulaErrorException("未定义的符号:" + lastOp);
                    }
                    lastOp = flagStack.pop();
                }
                if (!flagStack.isEmpty()) {
                    lastOp = flagStack.peek();
                    // If the '(' belonged to a function, the last argument buffer is taken as
                    // well. For an empty call such as f(), the placeholder empty String is dropped
                    // and the function gets no arguments.
                    if (this.isFunction(lastOp)) {
                        flagStack.pop();
                        // 有参数时取出最后一个参数
                        if (hasInnerOp || chars[expIdx - 1] != BRACKET_LEFT_CHAR) {
                            paramStack.push(numsStack.pop());
                        } else if (funcOpen) {
                            // 无参数时取出占位的空串
                            numsStack.pop();
                        }
                        funcOpen = false;
                        CalFunction func = getCalFunc(lastOp);
                        // paramStack has the last argument at the bottom and the first on top, so
                        // popping restores source order. For f(1,2), '2' is pushed at the comma
                        // and '1' after the loop, so paramArr becomes {"1","2"}.
                        String[] paramArr = new String[paramStack.size()];
                        for (int pi = 0; pi < paramArr.length; pi++) {
                            paramArr[pi] = (String)paramStack.pop();
                        }
                        numsStack.push(func.apply(calSubExpFunc, paramArr));
                    }
                }
                continue;
            }
            // Inside a function, every character, including nested brackets and commas, is
            // appended to the current argument buffer. bracketCount keeps an inner ')' or ',' from
            // being taken as part of the outer call.
            if (funcOpen) {
                tempBuilder.setLength(0);
                numsStack.push(numsStack.pop() + flag);
                if (flag.equals(BRACKET_LEFT_STR)){
                    bracketCount++;
                }
                if (flag.equals(BRACKET_RIGHT_STR)){
                    bracketCount--;
                }
                continue;
            }
            if (flag.equals(BRACKET_LEFT_STR)) {
                tempBuilder.setLength(0);
                // NONE makes a following '+' or '-' unary, as in (-1).
                lastTokenType = TokenType.NONE;
                this.flagStack.push(flag);
                continue;
            }
            // 运算操作符、函数名称、参数名称作为一次循环的结尾
            // 对断点进行标记
            if (isToken(flag)) {
                tempBuilder.setLength(0);
                // Number of further characters that may join the token. With functions log and
                // log10 and no longer names, at 'log' this is min(5-3, characters left). Longer
                // candidates are tried first, so log10 wins over log1 and log.
                int subLength = Math.min(subTokenLength - flag.length(), expression.length() - expIdx - 1);
                if (findMaxLengthFunc && subLength > 0) {
                    for (int i = subLength; i > 0; i--) {
                        String newFlag = flag + expression.substring(expIdx + 1, expIdx + i + 1);
                        if (isToken(newFlag)) {
                            // 更新断点
                            flag = newFlag;
                            // 下次跳过i字符
                            expIdx += i;
                            break;
                        }
                    }
                }
                // 对于Token结尾的字符为参数
                if (expIdx == expression.length() - 1) {
                    // 判断标记
                    if (isParam(flag)) {
                        lastTokenType = TokenType.PARAM;
                        numsStack.push(getValue(flag));
                        continue;
                    }
                    throw new FormulaErrorException("结尾异常的标记:" + flag);
                }
                // Parameters are checked before operators and functions, so a name registered as
                // both a parameter and an operator is read as a parameter.
                if (isParam(flag)) {
                    if (chars[expIdx + 1] == BRACKET_LEFT_CHAR) {
                        if (isFunction(flag)) {
                            flagStack.push(flag);
                            lastTokenType = TokenType.FUNCTION;
                            continue;
                        }
                        lastTokenType = TokenType.PARAM;
                        numsStack.push(getValue(flag));
                        calOperatorLoopLowFlag(hideOperator);
                        // 自动处理缺省*号
                        flagStack.push(hideOperator);
                        continue;
                    }
                    // 没有括号则直接作为参数值
                    lastTokenType = TokenType.PARAM;
                    numsStack.push(getValue(flag));
                } else if (isOperator(flag)) {

                    // At the start, and after an operator, '(' or ',', the operator must be unary.
                    // It is stored with UNARY_PREFIX so later lookups pick the UNARY entry; for
                    // example, -3 negates 3.
                    if (lastTokenType == TokenType.OPERATOR || lastTokenType == TokenType.NONE) {
                        CalOperator unaryCalOperator = getCalOpeAll(flag).get(OperatorType.UNARY);
                        if (unaryCalOperator == null) {
                            throw new FormulaErrorException("语境为单目操作符，但是操作符不存在：" + flag);
                        }
                        flag = UNARY_PREFIX + unaryCalOperator.getName();
                    }

                    lastTokenType = TokenType.OPERATOR;
                    // Stacked operators of equal or higher priority are applied before this one is
                    // pushed.
                    calOperatorLoopLowFlag(flag);
                    flagStack.push(flag);

                } else if (isFunction(flag)) {
                    lastTokenType = TokenType.FUNCTION;
                    // 标记此处函数即便没有参数也会填充
                    numsStack.push(EMPTY_STRING);
                    if (expIdx >= chars.length - 1) {
                        throw new FormulaErrorException("函数结尾异常的标记:" + flag);
                    }
                    if (chars[expIdx + 1] != BRACKET_LEFT_CHAR) {
                        throw new FormulaErrorException("函数结尾异常的标记:" + flag);
                    }
                    // 跳过括号处理
                    expIdx++;
                    flagStack.push(flag);
                    // 推入括号
                    flagStack.push(BRACKET_LEFT_STR);
                    funcOpen = true;
                    continue;
                }
            } else if (!(expIdx != chars.length - 1 && isNumber(chars[expIdx + 1]))
                    && isNumber(flag)) {
                lastTokenType = TokenType.NUMBER;
                // 标记数字
                numsStack.push(new BigDecimal(flag));
                if (expIdx < chars.length - 1) {
                    char c = chars[expIdx + 1];
                    if (c == BRACKET_LEFT_CHAR) {
                        this.calOperatorLoopLowFlag(hideOperator);
                        // 自动处理缺省*号
                        flagStack.push(hideOperator);
                    }
                }
                tempBuilder.setLength(0);
            }
        }
        // Leftover text means some characters never formed a number or a known token.
        if (tempBuilder.length() > 0) {
            throw new FormulaErrorException("不能识别的参数:" + tempBuilder);
        }
        // Remaining operators are applied from the top down; a leftover '(' or function name means
        // a bracket was not closed.
        while (!flagStack.isEmpty()) {
            String flag = flagStack.pop();
            if (this.isOperator(flag)) {
                this.calOperator(getCalOperator(flag));
                continue;
            }
            throw new FormulaErrorException("未识别的标记:" + flag);
        }
        // More than one value left means operands with no operator between them, as in (1)(2).
        if (numsStack.size() > 1) {
            throw new FormulaErrorException("计算错误,计算结果不唯一");
        }
        return (BigDecimal)(numsStack.pop());
    }

    private boolean isToken(String flag) {
        return this.isOperator(flag) || this.isFunction(flag) || this.isParam(flag);
    }


    /**
     * Applies stacked operators while their priority is at least that of flag, stopping at a
     * non-operator such as '(' or ','. Equal priorities therefore run left to right: in 8-3-2, the
     * second '-' first reduces 8-3 to 5, and the result is 3.
     */
    private void calOperatorLoopLowFlag(String flag) {
        if (flagStack.isEmpty()) {
            return;
        }
        String lastOp = flagStack.peek();
        if (!this.isOperator(lastOp)) {
            return;
        }
        CalOperator calOperator = getCalOperator(flag);
        do {
            CalOperator lastCalOperator = getCalOperator(lastOp);
            if (calOperator.getPriority() > lastCalOperator.getPriority()) {
                break;
            }
            calOperator(lastCalOperator);
            flagStack.pop();
            if (flagStack.isEmpty()) {
                break;
            }
            lastOp = flagStack.peek();
        } while (isOperator(lastOp));
    }

    private boolean isNumber(String flag) {
        return NUMBER_PATTERN.matcher(flag).matches();
    }

    private void calOperator(CalOperator calOperator) {
        if (OperatorType.BINARY.equals(calOperator.getOperatorType())) {
            // The right operand is on top, so it is popped first and the operands are passed as
            // (left, right); for 8-3 this is apply(8, 3), giving 5.
            BigDecimal num1 = (BigDecimal)(numsStack.pop());
            BigDecimal num2 = (BigDecimal)(numsStack.pop());
            numsStack.push(calOperator.apply(num2, num1));
        } else if (OperatorType.UNARY.equals(calOperator.getOperatorType())) {
            numsStack.push(calOperator.apply((BigDecimal)(numsStack.pop())));
        }
    }



    private boolean isNumber(char ch) {
        return NUMS_CHAR.contains(ch);
    }


    /**
     * 判断是否为函数
     *
     * @param flag 标记
     * @return 是否为函数
     */
    private boolean isFunction(String flag) {
        return calFunctionMap.containsKey(flag);
    }

    /**
     * 判断是否为运算符
     *
     * @param flag 操作标记
     * @return 是否为运算符
     */
    private boolean isOperator(String flag) {
        // Unary entries carry UNARY_PREFIX; splitting on ':' and taking the second piece leaves
        // the operator name to look up.
        if (flag.startsWith(UNARY_PREFIX)) {
            flag = flag.split(PREFIX_SPLIT_FLAG)[1];
        }
        return calOperatorMap.containsKey(flag);
    }

    /**
     * 判断是否为参数
     *
     * @param key 参数名称
     * @return 是参数
     */
    private boolean isParam(String key) {
        if (paramHandler == null) {
            return false;
        }
        return paramHandler.isParam(key);
    }


    /**
     * 最大参数长度
     *
     * @return 最大参数长度
     */
    private int getMaxParamLength() {
        if (paramHandler == null) {
            return 0;
        }
        return paramHandler.maxParamNameLength();
    }


    /**
     * 获取参数实际值
     *
     * @param key 参数key
     * @return value
     */
    private BigDecimal getValue(String key) {
        // Reached only after isParam returned true, so paramHandler is non-null here; a null value
        // is rejected rather than pushed.
        BigDecimal val = paramHandler.getValue(key);
        if (val == null) {
            throw new ParamsErrorException("参数：+" + key + "为空");
        }
        return val;
    }

    /**
     * Maps each operator name to its BINARY and/or UNARY variant; the builder's own map object is
     * set here.
     */
    private Map<String, Map<OperatorType, CalOperator>> calOperatorMap = new HashMap<>();
    private Map<String, CalFunction> calFunctionMap = new HashMap<>();

    public void setCalOperatorMap(Map<String, Map<OperatorType, CalOperator>> calOperatorMap) {
        this.calOperatorMap = calOperatorMap;
    }

    public void setCalFunctionMap(Map<String, CalFunction> calFunctionMap) {
        this.calFunctionMap = calFunctionMap;
    }

    private Map<OperatorType, CalOperator> getCalOpeAll(String flag) {
        return calOperatorMap.get(flag);
    }

    private CalOperator getCalOperator(String flag) {
        if (!flag.startsWith(UNARY_PREFIX)) {
            // Names without the prefix always resolve to the BINARY variant.
            return getCalOpeAll(flag).get(OperatorType.BINARY);
        }
        flag = flag.split(PREFIX_SPLIT_FLAG)[1];
        return getCalOpeAll(flag).get(OperatorType.UNARY);
    }

    private CalFunction getCalFunc(String flag) {
        return calFunctionMap.get(flag);
    }


    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+(\\.\\d+)?$");
    private static final List<Character> NUMS_CHAR = Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.');
    private static final char BRACKET_LEFT_CHAR = '(';
    private static final String BRACKET_LEFT_STR = "(";
    private static final String BRACKET_RIGHT_STR = ")";
    private static final String COMMA = ",";
    private static final String PREFIX_SPLIT_FLAG = ":";
    private static final String EMPTY_STRING = "";
    /**
     * Separates unary operators on flagStack from binary ones with the same name, such as the two
     * '-' entries.
     */
    private static final String UNARY_PREFIX = OperatorType.UNARY + "_" + System.currentTimeMillis() + PREFIX_SPLIT_FLAG;
}
