// Stand-in for the social-share SDK's list of share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SMS, EMAIL, GENERIC
}
