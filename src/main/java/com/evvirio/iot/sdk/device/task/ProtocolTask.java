/*
 * Holds an ordered set of protocols for one unit of work. System protocols are served before
 * payload protocols. A protocol counts only while it is both unfinished and valid. getNextProtocol
 * and isComplete apply that same test, and setProtocolsValid changes it for every unfinished
 * protocol.
 */
package com.evvirio.iot.sdk.device.task;

import com.evvirio.iot.sdk.block.BlockManager;
import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class ProtocolTask {

	/**
	 * Package-visible id set by callers. AbstractCardDevice uses 160 to 190 to recognise its
	 * status tasks.
	 */
	int taskId;
	private List<BaseProtocol> payloadProtocols;
	private List<BaseProtocol> sysDataProtocols;

	private boolean usingSysProtocol;
	private int priority;
	private BlockManager.CacheBlock settingBlock;

	public ProtocolTask(int priority, List<BaseProtocol> payload, List<BaseProtocol> sysProtocolList) {
		this.priority = priority;
		payloadProtocols = payload;
		sysDataProtocols = sysProtocolList;
	}

	/**
	 * Leaves payloadProtocols null. The third constructor leaves sysDataProtocols null. Every loop
	 * checks for a null list.
	 */
	public ProtocolTask(int priority, List<BaseProtocol> allSysProtocolList) {
		this.priority = priority;
		sysDataProtocols = allSysProtocolList;
	}

	public ProtocolTask(int priority, BaseProtocol protocol) {
		this.priority = priority;
		payloadProtocols = new ArrayList<>();
		payloadProtocols.add(protocol);
	}

	public int getPriority() {
		return priority;
	}


	/**
	 * System protocols always come before payload protocols. Only valid, unfinished protocols are
	 * returned, and null is returned once none remain. usingSysProtocol is set to true for the
	 * system list and false for the payload list.
	 */
	public BaseProtocol getNextProtocol() {

		for (int i = 0; sysDataProtocols != null && i < sysDataProtocols.size(); i++) {
			BaseProtocol next = sysDataProtocols.get(i);
			if (!next.isDone() && next.isValid()) {
				usingSysProtocol = true;
				return next;
			}
		}

		for (int i = 0; payloadProtocols != null && i < payloadProtocols.size(); i++) {
			BaseProtocol next = payloadProtocols.get(i);
			if (!next.isDone() && next.isValid()) {
				usingSysProtocol = false;
				return next;
			}
		}
		return null;
	}

	/**
	 * Sums payload protocols only. For example, payload progress values of 30 and 50 give 80, and
	 * system protocols add nothing.
	 */
	public int getProgress() {
		int sum = 0;
		for (int i = 0; payloadProtocols != null && i < payloadProtocols.size(); i++) {
			sum += payloadProtocols.get(i).getProgress();
		}
		return sum;
	}

	public boolean isUsingSysProtocol() {
		return usingSysProtocol;
	}

	/**
	 * True exactly when getNextProtocol would return null. Null or empty lists count as complete.
	 */
	public boolean isComplete(){
		if (ObjectUtils.isNotNull(sysDataProtocols)) {
			for (int i = 0; i < sysDataProtocols.size(); i++) {
				BaseProtocol protocol = sysDataProtocols.get(i);
				if (!protocol.isDone() && protocol.isValid()) {
					return false;
				}
			}
		}
		if (ObjectUtils.isNotNull(payloadProtocols)) {
			for (int i = 0; i < payloadProtocols.size(); i++) {
				BaseProtocol protocol = payloadProtocols.get(i);
				if (!protocol.isDone() && protocol.isValid()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Finished protocols keep their state. Setting false on the rest makes isComplete return true
	 * and getNextProtocol return null.
	 */
	public void setProtocolsValid(boolean isValid) {
		for (int i = 0; payloadProtocols != null && i < payloadProtocols.size(); i++) {
			BaseProtocol protocol = payloadProtocols.get(i);
			if (!protocol.isDone()) {
				protocol.setValid(isValid);
			}
		}
		for (int i = 0; sysDataProtocols != null && i < sysDataProtocols.size(); i++) {
			BaseProtocol protocol = sysDataProtocols.get(i);

			if (!protocol.isDone()) {
				protocol.setValid(isValid);
			}
		}
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int nextTaskId) {
		this.taskId = nextTaskId;
	}

	public void setSettingBlock(BlockManager.CacheBlock settingBlock) {
		this.settingBlock = settingBlock;
	}
}
