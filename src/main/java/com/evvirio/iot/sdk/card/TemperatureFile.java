/*
 * Exposes a card's sensor log file as SensorData, decoding its raw bytes into temperature or
 * humidity arrays through THDecoder. Every decode reads the whole file again and takes its
 * scaling, an accuracy and a minimum, from the boot region of the card that owns the setting.
 * Whether the file attribute reports humidity decides validity, the channel count and whether
 * humidities can be decoded at all.
 */
package com.evvirio.iot.sdk.card;

import com.evvirio.iot.sdk.block.BootRegion;
import com.evvirio.iot.sdk.command.SensorData;
import com.evvirio.iot.sdk.jni.THDecoder;
import com.evvirio.iot.sdk.util.FileUtils;
import com.evvirio.iot.sdk.util.ObjectUtils;

import java.io.File;
import java.io.IOException;

public class TemperatureFile implements SensorData {
    final BlockSetting setting;
    final File file;
    public TemperatureFile(BlockSetting cardSetting){
        this.setting = cardSetting;
        this.file = setting.getFile();
    }


    @Override
    public boolean isValid() {
        // True only when the file attribute reports no humidity, so a humidity-bearing file counts
        // as not valid here.
        return !setting.getSetting().getFileAttribute().hasHumidity();
    }

    @Override
    public float[] getValues() {
        return decodeTemperatures();
    }

    @Override
    public int getSize() {
        // Counts four-byte records by integer division: a 10-byte file gives 2, and a trailing
        // partial record is dropped.
        return (int)(file.length()/ 4L);
    }

    @Override
    public int getChannelCount() {
        // Zero for a temperature-only file; with humidity it is the same four-byte record count
        // that getSize returns.
        return (isValid()? 0:(int)(file.length()/ 4L));
    }

    private float[] decodeTemperatures(){
        float[] temperatures = null;
        if (!ObjectUtils.isNull(file)) {
            CardImpl cardImp = (CardImpl) setting.getCard();
            BootRegion nths = cardImp.getNths().getBootRegion();
            short tempMin = nths.getMinTemp();
            float tempAccuracy = nths.getTempAccuracy();
            // A read failure is only printed and leaves the result null, as does a null file, so
            // callers must handle a null array.
            try {
                byte[] payloads = FileUtils.readFile(file);
                temperatures = isValid()?
                    THDecoder.getInstance().decodeTemp(payloads, tempAccuracy, tempMin, 4):
                    THDecoder.getInstance().decodeTemp(payloads, tempAccuracy, tempMin, 4);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return temperatures;
    }


    @Override
    public float[] getCalibration() {
        return decodeHumidities();
    }

    private float[] decodeHumidities(){
        float[] humidities = null;
        // Humidity is decoded only when the attribute says the file has it, using the boot
        // region's humidity accuracy and minimum; otherwise the result stays null.
        if (!ObjectUtils.isNull(file) && !isValid()) {
            CardImpl cardImp = (CardImpl) setting.getCard();
            BootRegion nths = cardImp.getNths().getBootRegion();
            float humidityAc = nths.getHumidityAccuracy();
            float humidityMin = nths.getMinHumidity();
            try {
                byte[] payloads = FileUtils.readFile(file);
                humidities = THDecoder.getInstance().decodeHumidity(payloads, humidityAc, humidityMin, 4);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return humidities;
    }
}
