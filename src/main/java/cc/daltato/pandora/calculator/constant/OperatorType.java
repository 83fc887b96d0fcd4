package cc.daltato.pandora.calculator.constant;

/**
 * @ClassName OperatorType
 * @Description 操作符类型
 **/
public enum OperatorType {

    /**
     * 单目操作符类型，如 +1.23的+
     */
    UNARY("单目操作符"),
    /**
     * 双目操作符类型，如 1+5中的+
     */
    BINARY("双目操作符");

    /**
     * The display label given in each constant's declaration.
     */
    private final String name;

    public String getName() {
        return name;
    }

    OperatorType(String name) {
        this.name = name;
    }
}
