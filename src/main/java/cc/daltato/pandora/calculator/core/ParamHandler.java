package cc.daltato.pandora.calculator.core;

import java.math.BigDecimal;

/**
 * 参数处理器
 */
public interface ParamHandler {
    /**
     * 是否为参数
     *
     * @param key 参数标记
     * @return true：参数，false非参数
     */
    boolean isParam(String key);

    /**
     * 获取value
     *
     * @param key 参数key
     * @return 值
     */
    BigDecimal getValue(String key);

    /**
     * 获取最大的参数长度
     * 
     * @return 最大的参数长度
     */
    int maxParamNameLength();
}
