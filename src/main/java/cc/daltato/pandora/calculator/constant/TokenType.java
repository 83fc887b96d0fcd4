package cc.daltato.pandora.calculator.constant;

/**
 * @ClassName: TokenType
 * @Description: 表达式中tokenizer截取的token类型
 **/
public enum TokenType {
    /**
     * 数字常量
     */
    NUMBER,
    /**
     * 自定义或预定义数学函数
     */
    FUNCTION,
    /**
     * 含有的变量参数
     */
    PARAM,
    /**
     * 四则运算操作符和逻辑操作符
     */
    OPERATOR,
    /**
     * 分隔符，如小括号，逗号
     */
    CONTROLLER,
    /**
     * 无类型
     */
    NONE;
}
