// Stand-in for the social-share SDK's request type, passed to UMServiceFactory.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
