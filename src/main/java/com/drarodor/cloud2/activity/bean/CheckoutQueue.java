/*
 * Plain data holder for one discharge checkout queue row. It has one getter and setter pair per
 * field and does no validation. Every field, counts and dates included, is kept as text, so values
 * pass to the screen unparsed and callers that need numbers must parse them.
 */
package com.drarodor.cloud2.activity.bean;

/**
 * 出院结算队列
 */
public class CheckoutQueue {

	private String building; // 楼栋/窗口
	private String waitingNum; // 等候人数
	private String queueNum; // 已取的号
	private String currentDate; // 服务器日期
	private String patName; // 患者姓名
	private String curNum; // 当前叫号
	private String attention; // 取号注意事项
	private String inHosType; // 队列类型
	/**
	 * Set separately from currentDate; nothing in this class keeps the two in step.
	 */
	private String checkOutDate; // 结算日期（本地）

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public String getWaitingNum() {
		return waitingNum;
	}

	public void setWaitingNum(String waitingNum) {
		this.waitingNum = waitingNum;
	}

	public String getQueueNum() {
		return queueNum;
	}

	public void setQueueNum(String queueNum) {
		this.queueNum = queueNum;
	}

	public String getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}

	public String getPatName() {
		return patName;
	}

	public void setPatName(String patName) {
		this.patName = patName;
	}

	public String getCurNum() {
		return curNum;
	}

	public void setCurNum(String curNum) {
		this.curNum = curNum;
	}

	public String getAttention() {
		return attention;
	}

	public void setAttention(String attention) {
		this.attention = attention;
	}

	public String getInHosType() {
		return inHosType;
	}

	public void setInHosType(String inHosType) {
		this.inHosType = inHosType;
	}

	public String getCheckOutDate() {
		return checkOutDate;
	}

	public void setCheckOutDate(String checkOutDate) {
		this.checkOutDate = checkOutDate;
	}
}
