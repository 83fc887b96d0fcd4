/*
 * Signals a division by zero as a CalculateException carrying only a message.
 */
package cc.daltato.pandora.calculator.exception;

/**
 * 除零异常
 *
 */
public class DivideByZeroException extends CalculateException {
    public DivideByZeroException(String message) {
        super(message);
    }
}
