/*
 * Evaluates five sample formulas with one calculator that knows two named parameters and an extra
 * one-argument function, and prints each formula with its result.
 */
import cc.daltato.pandora.calculator.component.DefaultParamHandler;
import cc.daltato.pandora.calculator.core.Calculator;

import java.math.BigDecimal;

public class Example {
    public static void main(String[] args) {
        DefaultParamHandler params = new DefaultParamHandler();
        params.addParam("price", new BigDecimal("12.5"));
        params.addParam("qty", new BigDecimal(4));
        Calculator calculator = Calculator.newBuilder()
                .paramHandler(params)
                .addFunction("half", a -> a[0].divide(new BigDecimal(2)))
                .build();
        // Implicit multiplication applies after a parameter name: price(qty + 1) is 12.5 * 5 =
        // 62.5, and half gives 31.25.
        String[] formulas = {"1 + 2 * (3 - 1)", "2^10 / 4", "max(3, sqrt(16), 2)", "price * qty", "half(price(qty + 1))"};
        for (String formula : formulas) {
            System.out.println(formula + " = " + calculator.execute(formula));
        }
    }
}
