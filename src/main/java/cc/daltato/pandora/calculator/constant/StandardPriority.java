/*
 * Fixed priority levels 100 to 500, spaced 100 apart, so custom operators can sit between them by
 * adding or subtracting an offset.
 */
package cc.daltato.pandora.calculator.constant;

/**
 * @ClassName: StandardPriority
 * @Description: 常数标准优先级，使用时可以以上述常数为标志加减一定数字来实现自定义优先级
 **/
@SuppressWarnings("all")
public class StandardPriority {

    public static final int LOWEST = 100;
    public static final int LOW = 200;
    public static final int MIDDLE = 300;
    public static final int HIGH = 400;
    public static final int HIGHEST = 500;

    private StandardPriority() {
    }
}
