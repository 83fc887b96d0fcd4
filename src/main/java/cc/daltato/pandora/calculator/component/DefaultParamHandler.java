/*
 * Holds named parameter values in a map that the calculator queries through ParamHandler, and
 * tracks the longest name registered. addParam, setParams and clearParam change that state;
 * isParam, getValue and maxParamNameLength only read it.
 */
package cc.daltato.pandora.calculator.component;

import cc.daltato.pandora.calculator.core.ParamHandler;
import cc.daltato.pandora.calculator.exception.ParamsErrorException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: DefaultParamHandler
 * @Description: 一个基础的{@link ParamHandler}实现类
 **/
public class DefaultParamHandler implements ParamHandler {

    /**
     * 缓存已注册的参数值
     */
    private Map<String, BigDecimal> params = new HashMap<>(16);

    /**
     * 最长参数长度
     */
    private int maxParamLength = 0;

    @Override
    public boolean isParam(String key) {
        return params.containsKey(key);
    }

    @Override
    public BigDecimal getValue(String key) {
        BigDecimal val = params.get(key);
        // A name mapped to null still passes isParam but fails here.
        if (val == null) {
            throw new ParamsErrorException("参数：+" + key + "为空");
        }
        return val;
    }

    @Override
    public int maxParamNameLength() {
        return maxParamLength;
    }

    /**
     * 新增参数 如果参数名重复则覆盖原始值
     *
     * @param param 新参数名
     * @param value 新参数值
     */
    public void addParam(String param, BigDecimal value) {
        if (param == null) {
            throw new ParamsErrorException("参数名不能为Null");
        }
        // The maximum only grows while adding, so overwriting a name never lowers it.
        if (param.length() > maxParamLength) {
            maxParamLength = param.length();
        }
        params.put(param, value);
    }

    /**
     * 直接设置参数 将会覆盖原有的参数
     *
     * @param params 新的参数Map
     */
    public void setParams(Map<String, BigDecimal> params) {
        if (params == null) {
            throw new ParamsErrorException("参数不能为Null");
        }
        // The maximum is not reset before this loop, so names from the replaced map still count
        // toward it.
        for (String key : params.keySet()) {
            if (key.length() > maxParamLength) {
                maxParamLength = key.length();
            }
        }
        // The caller's map itself is kept, so later changes to it, and a later clearParam, act on
        // that same map.
        this.params = params;
    }

    /**
     * 清除所有参数
     */
    public void clearParam() {
        params.clear();
        maxParamLength = 0;
    }
}
