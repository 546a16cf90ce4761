/*
 * Creates or parses the boot region, page table and setting region, and remembers the last one of
 * each for the getters. The parse methods assign the field before calling load, so if load throws
 * the field still holds the new object.
 */
package com.evvirio.iot.sdk.block;

import android.support.annotation.NonNull;

import com.evvirio.iot.sdk.util.ObjectUtils;

import java.util.zip.DataFormatException;

public class RegionManager {
	BootRegion bootRegion;
	PageRegion pageRegion;
	BlockManager settingRegion;

	public BootRegion parseBootRegion(byte[] payload) throws DataFormatException {
		bootRegion = new BootRegion();
		bootRegion.load(payload);
		return bootRegion;
	}
	
	public PageRegion parsePageRegion(BootRegion bootRegion, @NonNull byte[] payload) throws DataFormatException {
		PageRegion region;
		// A null payload returns null and leaves the stored page region unchanged.
		if (ObjectUtils.isNull(payload)) {
			region = null;
		} else {
			pageRegion = new PageRegion(bootRegion);
			pageRegion.load(payload);
			region = pageRegion;
		}
		return region;
	}
	
	
	public BootRegion createBootRegion(){
		 bootRegion = new BootRegion();
		 return bootRegion;
	}
	
	public PageRegion createPageRegion(BootRegion bootRegion){
		pageRegion = new PageRegion(bootRegion);
		 return pageRegion;
	}
	
	public BlockManager createSettingRegion(PageRegion settingAllRegion){
		settingRegion = new BlockManager(settingAllRegion);
		return settingRegion;
	}
	
	public BootRegion getBootRegion(){
		return bootRegion;
	}
	
	public PageRegion getPageRegion(){
		return pageRegion;
	}
	
	public BlockManager getSettingRegion(){
		return settingRegion;
	}
	

}
