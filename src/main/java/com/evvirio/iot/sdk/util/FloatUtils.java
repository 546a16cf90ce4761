/*
 * Rounds floats half-up through BigDecimal. Zero returns 0.0f directly, and BigDecimal(float)
 * rounds the float's exact binary value, not its printed decimal form.
 */
package com.evvirio.iot.sdk.util;

import java.math.BigDecimal;

public class FloatUtils {
    /**
     * 将值四舍五入，保留一位小数
     * @return float
     */
    public static float round(float src){
        return roundToScale(src, 1);
    }

    /**
     * 将值四舍五入
     * @param src  floatValue
     * @param scale  保留的位数
     * @return  float
     */
    public static float roundToScale(float src, int scale){
        float result = 0.0f;

        if( src != 0.0f){
            BigDecimal valueDecimal = new BigDecimal(src);
            result = valueDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        return result;
    }

    /**
     * 将float 四舍五入
     */
    public static int roundToInt(float src){
        // Rounds to no decimals first and then casts, so 2.5f gives 3 and -2.5f gives -3.
        return (int) roundToScale(src, 0);
    }


}
