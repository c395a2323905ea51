/*
 * Plain holder of one integer code, read and set through its accessors.
 */
package com.lantetix.reportinfo.data;

public class CodeResult {
	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
