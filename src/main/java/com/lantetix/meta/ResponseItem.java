package com.lantetix.meta;

/**
 * One server reply: the <code> and <points> values as text.
 */
public class ResponseItem {
	private String code;
	private String points;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}
}
