// Stand-in for the app-exchange ad SDK's view manager: shows a plain dialog saying
// there are no apps to recommend.
package com.umeng.newxp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {

	private final Context context;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		this.context = context;
	}

	public void addView(int type, View view, Drawable... drawables) {
		new AlertDialog.Builder(context)
				.setTitle("应用推荐")
				.setMessage("暂无推荐应用")
				.setPositiveButton("确定", null)
				.show();
	}
}
