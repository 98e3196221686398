/*
 * Downloads a new app package from pkgUrl and hands the saved file to the system installer. The
 * constructor only stores its arguments; startUpdateApp returns at once, and its outcome shows
 * only as an installer screen or a log warning.
 */
package com.jaldevel.xiuzhen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cat.net.HTTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

/**
 * UpdateManager
 * 下载新版本安装包并交给安装程序
 **/
public class UpdateManager {

	private Context context;
	private String verName;
	private String pkgUrl;

	public UpdateManager(Context context, String verName, String pkgUrl) {
		this.context = context;
		this.verName = verName;
		this.pkgUrl = pkgUrl;
	}

	public void startUpdateApp() {
		new Thread() {
			@Override
			public void run() {
				HTTPClient client = new HTTPClient();
				try {
					client.setRequest(pkgUrl);
					client.connect();
					// Any status other than 200 ends the thread without a file or a message.
					if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// Saved at the top of external storage as package-version.apk, for example
						// com.jaldevel.xiuzhen-1.1.apk for verName 1.1.
						File file = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "-" + verName + ".apk");
						FileOutputStream out = new FileOutputStream(file);
						try {
							out.write(client.getContent());
						} finally {
							out.close();
						}
						// 安装新版本
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					Log.w("UpdateManager", "Update app error! [" + pkgUrl + "]", e);
				} finally {
					client.close();
				}
			}
		}.start();
	}
}
