/*
 * Exercises the calculator through the static calculate shortcut and through builder-made
 * instances. Most results go through check, which ignores BigDecimal scale, while assertEquals is
 * used where the scale itself matters. The tests cover precedence, unary signs and implicit
 * multiplication, every default function, parameter lookup, builder options, custom operators and
 * functions, and which exception subtype each failure raises.
 */
package cc.daltato.pandora.calculator;

import cc.daltato.pandora.calculator.component.DefaultParamHandler;
import cc.daltato.pandora.calculator.constant.OperatorType;
import cc.daltato.pandora.calculator.constant.StandardPriority;
import cc.daltato.pandora.calculator.core.CalFunction;
import cc.daltato.pandora.calculator.core.CalOperator;
import cc.daltato.pandora.calculator.core.Calculator;
import cc.daltato.pandora.calculator.core.ParamHandler;
import cc.daltato.pandora.calculator.exception.CalculateException;
import cc.daltato.pandora.calculator.exception.DivideByZeroException;
import cc.daltato.pandora.calculator.exception.FormulaErrorException;
import cc.daltato.pandora.calculator.exception.ParamsErrorException;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CalculatorTest {

    /**
     * compareTo ignores scale, so "2" matches 2.00, which assertEquals on BigDecimal would reject.
     */
    private static void check(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "got " + actual);
    }

    private static void check(String expected, String formula) {
        check(expected, Calculator.calculate(formula));
    }

    @Test
    void defaultsFollowPrioritiesUnaryAndImplicitMultiplication() {
        check("7", "1 + 2 * 3");
        check("9", "(1+2)*3");
        check("-1", "-3 + +2");
        check("-6", "2*-3");
        check("14", "2(3+4)");
        check("24", "2*3(4)");
        check("1", "7%3");
        // assertEquals here also fixes the default scale at 16 digits.
        assertEquals(new BigDecimal("0.3333333333333333"), Calculator.calculate("1/3"));
        // By default, division by zero gives 0 rather than throwing.
        check("0", "1/0");
    }

    @Test
    void defaultOperatorsAnswerOneOrZeroBelowArithmetic() {
        check("1024", "2^10");
        // 12 proves ^ binds tighter than *; otherwise the result would be 6^2 = 36.
        check("12", "3*2^2");
        // Comparisons and && yield 1 or 0, and "1+1>1" giving 1 shows + binds tighter than >.
        String[][] cases = {{"1+1>1", "1"}, {"2>=3", "0"}, {"1<2", "1"}, {"2<=1", "0"}, {"2=2", "1"},
            {"1+1==2", "1"}, {"1<>1", "0"}, {"1>0&&2>1", "1"}, {"1&&0", "0"}};
        for (String[] c : cases) {
            check(c[1], c[0]);
        }
    }

    @Test
    void everyDefaultFunctionIsCallable() {
        // Worked values: var(1,2,3) has mean 2 and squared deviations 1, 0 and 1, so 2/3; std(0,2)
        // has mean 1 and variance 1.
        String[][] cases = {{"sin(0)", "0"}, {"cos(0)", "1"}, {"tan(0)", "0"}, {"cot(atan(2))", "0.5"},
            {"log(1)", "0"}, {"log2(8)", "3"}, {"log10(100)", "2"}, {"log1p(0)", "0"}, {"abs(-2)", "2"},
            {"acos(1)", "0"}, {"asin(0)", "0"}, {"atan(0)", "0"}, {"cbrt(27)", "3"}, {"floor(1.5)", "1"},
            {"sinh(0)", "0"}, {"sqrt(16)", "4"}, {"tanh(0)", "0"}, {"cosh(0)", "1"}, {"ceil(1.2)", "2"},
            {"pow(2,3)", "8"}, {"pow(2,-2)", "0.25"}, {"exp(0)", "1"}, {"expm1(0)", "0"}, {"signum(-3)", "-1"}, {"csc(asin(0.5))", "2"},
            {"sec(0)", "1"}, {"csch(0)", "0"}, {"sech(0)", "1"}, {"coth(1)", "1.3130352854993316"},
            {"logb(2,8)", "3"}, {"toradian(0)", "0"}, {"todegree(0)", "0"}, {"nullif(2,2)", "0"},
            {"max(1,3,2)", "3"}, {"min(1,3,2)", "1"}, {"greatest(1,5)", "5"}, {"least(1,5)", "1"},
            {"ln(1)", "0"}, {"nvlBond(0,4)", "4"}, {"nvl(1,2)", "1"}, {"colsc(0,3)", "3"},
            {"if(1,2,3)", "2"}, {"avg(1,2,3)", "2"}, {"var(1,2,3)", "0.6666666666666667"},
            {"std(0,2)", "1"}};
        for (String[] c : cases) {
            BigDecimal got = Calculator.calculate(c[0]);
            // The values are compared as doubles within 1e-12, because trigonometric and
            // logarithmic results are inexact.
            assertEquals(Double.parseDouble(c[1]), got.doubleValue(), 1e-12, c[0]);
        }
    }

    @Test
    void functionArgumentsNestAndIfIsLazy() {
        // min(2,7) is 2 and 2*pow(2,2) is 8, so max(1,2,8) is 8.
        check("8", "max(1, min(2,(3+4)), 2*pow(2,2))");
        // The unknown name abc sits in the branch not taken, so if never evaluates it.
        check("2", "if(1>0, 2, abc)");
        check("3", "if(0, abc, 3)");
    }

    @Test
    void namedParametersPreferTheLongestName() {
        DefaultParamHandler handler = new DefaultParamHandler();
        handler.addParam("x", new BigDecimal(3));
        handler.addParam("y", new BigDecimal(4));
        handler.addParam("xy", new BigDecimal(10));
        // "xy" is read as the parameter xy = 10, not x*y = 12.
        check("10", Calculator.calculate("xy", handler));
        check("13", Calculator.calculate("xy+x", handler));
        check("10", Calculator.calculate("max(x,y,xy)", handler));
        // A parameter followed by a parenthesis multiplies: 3 * (4+1) = 15.
        check("15", Calculator.calculate("x(y+1)", handler));
        check("24", Calculator.calculate("2*x(4)", handler));

        Map<String, BigDecimal> params = new HashMap<>();
        params.put("abc", new BigDecimal(2));
        params.put("n", null);
        handler.setParams(params);
        check("4", Calculator.calculate("abc*abc", handler));
        // A parameter that is present but null raises ParamsErrorException, not a formula error.
        assertThrows(ParamsErrorException.class, () -> Calculator.calculate("n+1", handler));
        handler.clearParam();
        // After clearParam, abc is an unknown name and the formula is rejected.
        assertThrows(FormulaErrorException.class, () -> Calculator.calculate("abc", handler));
    }

    @Test
    void builderSettingsApplyAndCalculatorIsReusable() {
        // Scale 2 turns 1/3 into 0.33, and 1/0 gives 1. Hiding "+" makes "2(3)" yield 2+3 = 5.
        Calculator calculator = Calculator.newBuilder().calculateScale(2).divideZeroResult(BigDecimal.ONE)
            .hideOperator("+").build();
        assertEquals(new BigDecimal("0.33"), calculator.execute("1/3"));
        check("1", calculator.execute("1/0"));
        check("5", calculator.execute("2(3)"));
        // Hiding an operator that does not exist fails at build time.
        assertThrows(FormulaErrorException.class, () -> Calculator.newBuilder().hideOperator("#").build());
        // With longest-name function matching off, log10(100) is expected to be rejected.
        assertThrows(FormulaErrorException.class,
            () -> Calculator.newBuilder().findMaxLengthFunc(false).build().execute("log10(100)"));

        // Only "r" counts as a parameter, with the constant value 2 and a maximum name length of
        // 1.
        ParamHandler own = new ParamHandler() {
            public boolean isParam(String key) {
                return key.equals("r");
            }

            public BigDecimal getValue(String key) {
                return new BigDecimal(2);
            }

            public int maxParamNameLength() {
                return 1;
            }
        };
        Calculator reused = Calculator.newBuilder().paramHandler(own).build();
        // A failed formula must leave the instance usable for the calls that follow.
        assertThrows(FormulaErrorException.class, () -> reused.execute("1+"));
        check("4", reused.execute("2+2"));
        // r(1+2) is 2 * 3 = 6.
        check("6", reused.execute("r(1+2)"));
    }

    @Test
    void addedOperatorsAndFunctionsAreUsed() {
        // The array lets the lambda change a count that must stay effectively final.
        int[] evaluated = {0};
        Calculator calculator = Calculator.newBuilder()
            .addOperator("~", StandardPriority.HIGHEST, OperatorType.UNARY, a -> a[0].negate())
            .addOperator(new CalOperator("//", StandardPriority.MIDDLE, OperatorType.BINARY,
                a -> a[0].divideToIntegralValue(a[1])))
            .addFunction("twice", a -> a[0].multiply(new BigDecimal(2)))
            .addFunction("first", (cal, a) -> {
                evaluated[0]++;
                return cal.apply(a[0]);
            })
            .addFunction(new CalFunction("three", (cal, a) -> new BigDecimal(3)))
            .build();
        check("-2", calculator.execute("~3+1"));
        // 6 means 7//2 = 3 is taken before *2, whereas 7//4 would give 1.
        check("6", calculator.execute("7//2*2"));
        // twice(3) = 6 plus three() = 3 makes 9, and three takes empty parentheses.
        check("9", calculator.execute("twice(1+2)+three()"));
        check("2", calculator.execute("first(2, abc)"));
        assertEquals(1, evaluated[0]);
    }

    @Test
    void failuresAreCalculateExceptionsOfTheirKind() {
        // Empty input, a leading binary operator, an unclosed parenthesis and modulo by zero are
        // all formula errors, unlike 1/0.
        assertThrows(FormulaErrorException.class, () -> Calculator.calculate(""));
        assertThrows(FormulaErrorException.class, () -> Calculator.calculate("*2"));
        assertThrows(FormulaErrorException.class, () -> Calculator.calculate("(1+2"));
        assertThrows(FormulaErrorException.class, () -> Calculator.calculate("7%0"));
        // A failure inside a built-in function is reported as a formula error whose message names
        // the function.
        CalculateException inFunction = assertThrows(FormulaErrorException.class, () -> Calculator.calculate("cot(0)"));
        assertTrue(inFunction.getMessage().contains("cot"), inFunction.getMessage());

        Calculator calculator = Calculator.newBuilder()
            .addFunction("boom", a -> {
                throw new DivideByZeroException("boom");
            })
            .build();
        // A CalculateException subtype thrown by a custom function reaches the caller with its own
        // type.
        assertThrows(DivideByZeroException.class, () -> calculator.execute("boom(1)"));

        DefaultParamHandler handler = new DefaultParamHandler();
        // A null name and a null map are both rejected as parameter errors.
        assertThrows(ParamsErrorException.class, () -> handler.addParam(null, BigDecimal.ONE));
        assertThrows(ParamsErrorException.class, () -> handler.setParams(null));
    }
}
