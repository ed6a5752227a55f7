/*
 * Mutable row model for the maintenance list that wraps one PRDevice. It holds the row's selection
 * flag, its status code, its progress and final messages, two info lines and progress counters
 * that the firmware screen updates from device callbacks. clear() returns the per-run display
 * state to a waiting row.
 */
package com.calvanor.calvanor.fragments.maintanence;

import com.calvanor.payrangesdk.core.PRDevice;

public class MaintenanceDevice {
	/**
	 * Status codes used by the firmware screen: INIT means waiting, YELLOW means in progress,
	 * GREEN means success, RED covers failed, cancelled or unsupported, and IM_COOL means already
	 * up to date and not selectable.
	 */
	public static final int STATUS_INIT = 0;
	public static final int STATUS_YELLOW = 1;
	public static final int STATUS_GREEN = 2;
	public static final int STATUS_RED = 3;
	public static final int STATUS_IM_COOL = 4;
	private final PRDevice device;
	private boolean firmwareService;
	private boolean selected;
	private boolean showRightArrow;
	private String progressMsg;
	private String finalMsg;
	private int status;
	private int maxProgress;
	private int currentProgress;
	private String info1;
	private String info2;
	/**
	 * Once true, the firmware screen keeps maxProgress from the first progress event instead of
	 * taking it from later events.
	 */
	private boolean processingStarted;
	public MaintenanceDevice(PRDevice device) {
		this.device = device;
	}

	public int getCurrentProgress() {
		return currentProgress;
	}
	
	public PRDevice getDevice() {
		return device;
	}
	
	public String getFinalMsg() {
		return finalMsg;
	}

	public String getInfo1() {
		return info1;
	}

	public String getInfo2() {
		return info2;
	}
	
	public int getMaxProgress() {
		return maxProgress;
	}
	
	public String getProgressMsg() {
		return progressMsg;
	}
	
	public int getStatus() {
		return status;
	}

	public boolean isFirmwareService() {
		return firmwareService;
	}
	
	public boolean isProcessingStarted() {
		return processingStarted;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public boolean isShowRightArrow() {
		return showRightArrow;
	}

	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}
	
	public void setFinalMsg(String finalMsg) {
		this.finalMsg = finalMsg;
	}

	public void setFirmwareService(boolean firmwareService) {
		this.firmwareService = firmwareService;
	}

	public void setInfo1(String info1) {
		this.info1 = info1;
	}

	public void setInfo2(String info2) {
		this.info2 = info2;
	}
	
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setProcessingStarted(boolean processingStarted) {
		this.processingStarted = processingStarted;
	}

	public void setProgressMsg(String progressMsg) {
		this.progressMsg = progressMsg;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setShowRightArrow(boolean showRightArrow) {
		this.showRightArrow = showRightArrow;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Resets status, messages, info lines and processingStarted, so the next progress event sets
	 * the maximum again. Selection, firmwareService, showRightArrow and the two progress numbers
	 * keep their values.
	 */
	public void clear() {
		setStatus(STATUS_INIT);
		setProgressMsg(null);
		setFinalMsg(null);
		setInfo1(null);
		setInfo2(null);
		setProcessingStarted(false);
	}
}
