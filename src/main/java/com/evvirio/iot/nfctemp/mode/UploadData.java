/*
 * Carries one card's configuration, its record summary and its raw sample arrays to the upload,
 * and Gson turns each private field into a JSON key. Apart from uploadDataDetail the class is
 * write-only: callers fill it through the setters and then hand the whole object to serialisation.
 * By default Gson leaves out null fields, so an unset string or array is absent from the JSON,
 * while an unset number or boolean is sent as 0 or false.
 */
package com.evvirio.iot.nfctemp.mode;

import java.util.Arrays;

/**
 * One card's record as the upload sends it; Gson writes the field names as the JSON keys.
 */
public class UploadData {
    private String username;
    /**
     * These become nested JSON objects under the keys conf and record.
     */
    private ConfData conf;
    private RecordData record;
    /**
     * When hums comes from TemperatureUtils.getHumidities it can be null, and uploadDataDetail
     * then counts it as 0.
     */
    private float[] tems;
    private float[] hums;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setConf(ConfData conf) {
        this.conf = conf;
    }

    public void setRecord(RecordData record) {
        this.record = record;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array show up
     * in the upload.
     */
    public void setTems(float[] tems) {
        this.tems = tems;
    }

    public void setHums(float[] hums) {
        this.hums = hums;
    }

    /**
     * A line for the log: who uploads, and how many samples.
     */
    public String uploadDataDetail() {
        // For tems {1,2,3,4,5,6,7} and null hums this gives "username=... tems=7 hums=0 first
        // tems=[1.0, 2.0, 3.0, 4.0, 5.0]". Taking min(length, 5) caps the preview at five values
        // and never pads a shorter array.
        return "username=" + username + " tems=" + (tems == null ? 0 : tems.length) + " hums=" + (hums == null ? 0 : hums.length)
                + " first tems=" + (tems == null ? "[]" : Arrays.toString(Arrays.copyOf(tems, Math.min(tems.length, 5))));
    }

    /**
     * How the tag was configured: its order, limits and schedule.
     */
    public static class ConfData {
        private String tag;
        private String article;
        private String barCode;
        private String company;
        private String configBy;
        private String deliveryTime;
        /**
         * Dates are plain strings, so the caller fixes their format; DateUtils.format, for one,
         * turns a null date into "".
         */
        private String endDate;
        private int frequency;
        /**
         * The limits are whole numbers although the series are floats, so a fractional limit must
         * be rounded before it is set.
         */
        private int humLowerLimit;
        private int humUpperLimit;
        /**
         * Sent as false when never set.
         */
        private boolean humNeed;
        private String remark;
        private String shippingAddress;
        private String startDate;
        private int startupDelay;
        private int temLowerLimit;
        private int temUpperLimit;
        private String shipTo;

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setArticle(String article) {
            this.article = article;
        }

        public void setBarCode(String barCode) {
            this.barCode = barCode;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public void setConfigBy(String configBy) {
            this.configBy = configBy;
        }

        public void setDeliveryTime(String deliveryTime) {
            this.deliveryTime = deliveryTime;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public void setFrequency(int frequency) {
            this.frequency = frequency;
        }

        public void setHumLowerLimit(int humLowerLimit) {
            this.humLowerLimit = humLowerLimit;
        }

        public void setHumUpperLimit(int humUpperLimit) {
            this.humUpperLimit = humUpperLimit;
        }

        public void setHumNeed(boolean humNeed) {
            this.humNeed = humNeed;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setShippingAddress(String shippingAddress) {
            this.shippingAddress = shippingAddress;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setStartupDelay(int startupDelay) {
            this.startupDelay = startupDelay;
        }

        public void setTemLowerLimit(int temLowerLimit) {
            this.temLowerLimit = temLowerLimit;
        }

        public void setTemUpperLimit(int temUpperLimit) {
            this.temUpperLimit = temUpperLimit;
        }

        public void setShipTo(String shipTo) {
            this.shipTo = shipTo;
        }
    }

    /**
     * What the tag recorded: its span, extremes, time beyond the limits, firmware and battery.
     */
    public static class RecordData {
        /**
         * article and tag also exist in ConfData; the two copies are set separately and nothing
         * here keeps them equal.
         */
        private String article;
        private String startDate;
        private String endDate;
        private int humTime;
        private String tag;
        private String status;
        private String confId;
        private String type;
        /**
         * When these come from TemperatureUtils.getCumHumMax and its siblings, each holds the
         * number of samples past a limit times the sampling interval.
         */
        private int cumHumMax;
        private int cumHumMin;
        private int cumTemMax;
        private int cumTemMin;
        /**
         * TemperatureUtils.getMax and getMin return 0 for an empty series, so a 0 here can also
         * mean there were no samples.
         */
        private float humMax;
        private float humMin;
        private float temMax;
        private float temMin;
        private String app;
        private String firmware;
        private String stcFirmwareVersion;
        private int transmitVelocity;
        private int flashCapacity;
        private int frameCapacity;
        private String hardwareVersion;
        private float dumpEnergy;

        public void setArticle(String article) {
            this.article = article;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public void setHumTime(int humTime) {
            this.humTime = humTime;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setConfId(String confId) {
            this.confId = confId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setCumHumMax(int cumHumMax) {
            this.cumHumMax = cumHumMax;
        }

        public void setCumHumMin(int cumHumMin) {
            this.cumHumMin = cumHumMin;
        }

        public void setCumTemMax(int cumTemMax) {
            this.cumTemMax = cumTemMax;
        }

        public void setCumTemMin(int cumTemMin) {
            this.cumTemMin = cumTemMin;
        }

        public void setHumMax(float humMax) {
            this.humMax = humMax;
        }

        public void setHumMin(float humMin) {
            this.humMin = humMin;
        }

        public void setTemMax(float temMax) {
            this.temMax = temMax;
        }

        public void setTemMin(float temMin) {
            this.temMin = temMin;
        }

        public void setApp(String app) {
            this.app = app;
        }

        public void setFirmware(String firmware) {
            this.firmware = firmware;
        }

        public void setStcFirmwareVersion(String stcFirmwareVersion) {
            this.stcFirmwareVersion = stcFirmwareVersion;
        }

        public void setTransmitVelocity(int transmitVelocity) {
            this.transmitVelocity = transmitVelocity;
        }

        public void setFlashCapacity(int flashCapacity) {
            this.flashCapacity = flashCapacity;
        }

        public void setFrameCapacity(int frameCapacity) {
            this.frameCapacity = frameCapacity;
        }

        public void setHardwareVersion(String hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
        }

        public void setDumpEnergy(float dumpEnergy) {
            this.dumpEnergy = dumpEnergy;
        }
    }
}
