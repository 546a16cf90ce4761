package com.evvirio.iot.sdk.protocol;

/**
 * 通讯协议基类
 */
public abstract class BaseProtocol implements StepProtocol, ResponseChecker {
    /**
     * 附加对象
     */
    Object target;
    /**
     * 本协议是否有效
     */
    boolean valid = true;
    int tag = -1;

    public void setTarget(Object object) {
        this.target = object;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * 设置当前通讯协议是否有效
     *
     * @param isValid
     */
    public void setValid(boolean isValid) {
        this.valid = isValid;
    }

    /**
     * 检查当前的通讯协议是否有效
     *
     * @return
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * 0 for a read, 1 for a write.
     */
    public int getType() {
        return 0;
    }
}
