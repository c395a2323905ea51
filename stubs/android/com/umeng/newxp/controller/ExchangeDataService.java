// Stand-in for the app-exchange ad SDK's data service: carries nothing.
package com.umeng.newxp.controller;

public class ExchangeDataService {

	public ExchangeDataService() {
	}
}
