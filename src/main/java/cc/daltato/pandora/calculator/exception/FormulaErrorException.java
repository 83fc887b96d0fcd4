/*
 * Signals a malformed formula, and one constructor also keeps the underlying cause for exception
 * chaining.
 */
package cc.daltato.pandora.calculator.exception;

/**
 * 表达式格式错误异常
 *
 */
public class FormulaErrorException extends CalculateException {

    public FormulaErrorException(String message) {
        super(message);
    }

    public FormulaErrorException(String message, Throwable e) {
        super(message, e);
    }

}
