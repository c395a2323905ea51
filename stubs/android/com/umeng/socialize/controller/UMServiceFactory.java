// Stand-in for the social-share SDK's factory: hands out one shared UMSocialService
// whatever the descriptor, so listeners and shares meet on the same service.
package com.umeng.socialize.controller;

public class UMServiceFactory {

	private static UMSocialService service;

	public static synchronized UMSocialService getUMSocialService(String descriptor,
			RequestType type) {
		if (service == null) {
			service = new UMSocialService();
		}
		return service;
	}
}
