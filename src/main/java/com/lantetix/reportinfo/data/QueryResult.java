/*
 * Plain holder of a query reply: an integer code plus the fields a, kv, k, u and nh, each with a
 * getter and setter, no checks, and the defaults zero or null.
 */
package com.lantetix.reportinfo.data;

public class QueryResult {
	private int code;
	private int a;
	private int kv;
	private String k;
	private String u;
	private int nh;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getA() {
		return a;
	}

	public void setA(int a) {
		this.a = a;
	}

	public int getKv() {
		return kv;
	}

	public void setKv(int kv) {
		this.kv = kv;
	}

	public String getK() {
		return k;
	}

	public void setK(String k) {
		this.k = k;
	}

	public String getU() {
		return u;
	}

	public void setU(String u) {
		this.u = u;
	}

	public int getNh() {
		return nh;
	}

	public void setNh(int nh) {
		this.nh = nh;
	}
}
