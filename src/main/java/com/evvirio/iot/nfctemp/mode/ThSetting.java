/*
 * Holds one temperature and humidity configuration together with its shipment Order, and converts
 * it to JSON and to an SDK CardSetting. Gson writes and reads the object by field name, which is
 * how saved configuration files round-trip, and Serializable lets it travel as an Intent extra.
 * toCardSetting passes the order as JSON to SettingFactory.createEditor, then copies the fields
 * into the editor and builds the result.
 */
package com.evvirio.iot.nfctemp.mode;

import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.SettingFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

public class ThSetting implements Serializable {
    private Order order;

    /**
     * Gson uses these field names as JSON keys, not the setter names. Renaming a field, including
     * interrvalSamp, whose setter is spelled setIntervalSamp, loses that value when older saved
     * JSON is read.
     */
    private int delayTime;
    private int interrvalSamp;
    private float maxTemp;
    private float minTemp;
    private int maxHumidity;
    private int minHumidity;

    /**
     * These package-private flags are serialized by Gson in the same way as the private fields.
     */
    boolean bootDelay;
    boolean bootBtn;
    boolean stopBtn;
    boolean stopRead;
    boolean cbStopRegulay;
    boolean cbHumidity;
    int samplingTime;

    public String toJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

    /**
     * Returns null when Gson throws JsonSyntaxException, so callers must handle a null result.
     */
    public static ThSetting fromJson(String json) {
        Gson gson = new Gson();
        ThSetting thSetting = null;
        try {
            thSetting = gson.fromJson(json, ThSetting.class);
        } catch (JsonSyntaxException e) {

        }
        return thSetting;
    }

    public CardSetting toCardSetting(DeviceCard card) {
        // getOrder() must be non-null here, because its JSON goes to the editor together with the
        // card.
        CardSetting.SettingEditor builder = SettingFactory.createEditor(card, getOrder().toJson());
        // delayTime goes to count, interrvalSamp to page size, maxTemp to threshold, minTemp to
        // low limit, maxHumidity to high limit and minHumidity to offset. The int values are
        // narrowed to short and wrap outside -32768 to 32767; for example, a delayTime of 70000
        // becomes 4464 (70000 − 65536).
        builder.setCount((short) getDelayTime());
        builder.setPageSize((short) getInterrvalSamp());
        // The temperatures are passed as float without a cast; only the integer fields are
        // narrowed.
        builder.setThreshold(getMaxTemp());
        builder.setLowLimit(getMinTemp());
        builder.setHighLimit((short) getMaxHumidity());
        builder.setOffset((short) getMinHumidity());

        // samplingTime is passed as an int and also sets the third notify flag. Zero or a negative
        // value gives false, while 30 gives true.
        builder.setSampleInterval(samplingTime);
        builder.setAlarmEnabled(bootBtn, bootDelay);
        builder.setNotifyEnabled(stopBtn, stopRead, samplingTime > 0);
        // The flag is inverted: cbHumidity true sets enabled to false.
        builder.setEnabled(!cbHumidity);
        return builder.build();
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }


    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setIntervalSamp(int interrvalSamp) {
        this.interrvalSamp = interrvalSamp;
    }

    public void setMaxTemp(float maxTemp) {
        this.maxTemp = maxTemp;
    }

    public void setMinTemp(float minTemp) {
        this.minTemp = minTemp;
    }

    public void setMaxHumidity(int maxHumidity) {
        this.maxHumidity = maxHumidity;
    }

    public void setMinHumidity(int minHumidity) {
        this.minHumidity = minHumidity;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public int getInterrvalSamp() {
        return interrvalSamp;
    }

    public float getMaxTemp() {
        return maxTemp;
    }

    public float getMinTemp() {
        return minTemp;
    }

    public int getMaxHumidity() {
        return maxHumidity;
    }

    public int getMinHumidity() {
        return minHumidity;
    }

    public void setBootDelay(boolean bootDelay) {
        this.bootDelay = bootDelay;
    }

    public void setBootBtn(boolean bootBtn) {
        this.bootBtn = bootBtn;
    }

    public void setStopBtn(boolean stopBtn) {
        this.stopBtn = stopBtn;
    }

    public void setStopRead(boolean stopRead) {
        this.stopRead = stopRead;
    }

    public void setCbStopRegulay(boolean cbStopRegulay) {
        this.cbStopRegulay = cbStopRegulay;
    }

    public void setCbHumidity(boolean cbHumidity) {
        this.cbHumidity = cbHumidity;
    }

    public boolean isBootDelay() {
        return bootDelay;
    }

    public boolean isBootBtn() {
        return bootBtn;
    }

    public boolean isStopBtn() {
        return stopBtn;
    }

    public boolean isStopRead() {
        return stopRead;
    }

    public boolean isCbStopRegulay() {
        return cbStopRegulay;
    }

    public boolean isCbHumidity() {
        return cbHumidity;
    }

    public int getSamplingTime() {
        return samplingTime;
    }

    public void setSamplingTime(int samplingTime) {
        this.samplingTime = samplingTime;
    }


    /**
     * Shipment details held inside ThSetting. It implements Serializable as well, because
     * serializing a ThSetting also serializes its order field.
     */
    public static class Order implements Serializable {
        private String number;
        private String time;
        private String companyName;
        private String produceName;
        private String creator;
        private String sendAddr;
        private String receiptAddr;
        private String remark;
        private String serviceId;
        private String userId;
        private String configId;

        public String getConfigId() {
            return configId;
        }

        public void setConfigId(String configId) {
            this.configId = configId;
        }

        /**
         * The parameter order differs from the field order: serviceId and userId come fourth and
         * fifth, before produceName, so callers must pass arguments in this order.
         */
        public Order(String number, String time, String companyName, String serviceId,String userId,
                     String produceName, String creator, String sendAddr, String receiptAddr, String remark, String configId) {
            this.number = number;
            this.time = time;
            this.companyName = companyName;
            this.serviceId = serviceId;
            this.userId = userId;
            this.produceName = produceName;
            this.creator = creator;
            this.sendAddr = sendAddr;
            this.receiptAddr = receiptAddr;
            this.remark = remark;
            this.configId = configId;
        }

        public String toJson() {
            Gson gson = new Gson();
            String json = gson.toJson(this);
            return json;
        }

        /**
         * Like ThSetting.fromJson, returns null instead of throwing on malformed JSON.
         */
        public static Order fromJson(String orderJson) {
            Gson gson = new Gson();
            Order order = null;
            try {
                order = gson.fromJson(orderJson, Order.class);
            } catch (JsonSyntaxException e) {

            }
            return order;
        }

        public String getNumber() {
            return number;
        }

        public String getTime() {
            return time;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getProduceName() {
            return produceName;
        }

        public String getCreator() {
            return creator;
        }

        public String getSendAddr() {
            return sendAddr;
        }

        public String getReceiptAddr() {
            return receiptAddr;
        }

        public String getRemark() {
            return remark;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        public void setSendAddr(String sendAddr) {
            this.sendAddr = sendAddr;
        }

        public void setReceiptAddr(String receiptAddr) {
            this.receiptAddr = receiptAddr;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public void setProduceName(String produceName) {
            this.produceName = produceName;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }

        public String getServiceId() {
            return serviceId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

}
