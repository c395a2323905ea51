// Stand-in for the social-share SDK's share entity, passed to share listeners.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
