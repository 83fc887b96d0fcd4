/*
 * Unchecked calculation failure, carrying a message and optionally the underlying cause.
 */
package cc.daltato.pandora.calculator.exception;

/**
 * 计算异常，所有计算异常的父类
 *
 */
public class CalculateException extends RuntimeException {

    public CalculateException(String message) {
        super(message);
    }

    public CalculateException(String message, Throwable e) {
        super(message, e);
    }

}
