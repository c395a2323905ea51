// Stand-in for the social-share SDK's service: shares the content through the system's
// share chooser and reports the share to the registered listeners.
package com.umeng.socialize.controller;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	private final List<SocializeListeners.SnsPostListener> listeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private String shareContent;
	private UMImage shareMedia;

	UMSocialService() {
	}

	public synchronized void setShareContent(String content) {
		shareContent = content;
	}

	public synchronized void setShareMedia(UMImage media) {
		shareMedia = media;
	}

	public synchronized void registerListener(SocializeListeners.SnsPostListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void unregisterListener(SocializeListeners.SnsPostListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Unlike the real SDK, which reports the actual share result, this stub reports success (200)
	 * to each listener once the chooser opens, and it drops the set media.
	 */
	public void openShare(Activity activity, boolean forceLogin) {
		String content;
		List<SocializeListeners.SnsPostListener> targets;
		synchronized (this) {
			content = shareContent;
			targets = new ArrayList<SocializeListeners.SnsPostListener>(listeners);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(Intent.createChooser(send, null));
		for (SocializeListeners.SnsPostListener listener : targets) {
			listener.onStart();
			listener.onComplete(SHARE_MEDIA.GENERIC, 200, new SocializeEntity());
		}
	}
}
