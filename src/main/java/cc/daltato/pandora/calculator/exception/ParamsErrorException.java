/*
 * Signals an unrecognised parameter as a CalculateException carrying only a message.
 */
package cc.daltato.pandora.calculator.exception;

/**
 * 参数错误异常, 例如无法识别异常
 *
 */
public class ParamsErrorException extends CalculateException {

    public ParamsErrorException(String message) {
        super(message);
    }

}
