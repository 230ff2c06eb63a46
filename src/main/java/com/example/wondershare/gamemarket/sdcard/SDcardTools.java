package com.example.wondershare.gamemarket.sdcard;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 获取SD卡中apk文件的路径
 */
public class SDcardTools {

	private static SDcardTools instance;

	public static int flag = 0;

	private SDcardTools() {

	}

	/**
	 * The shared instance is created lazily on first use.
	 */
	public static SDcardTools getInstance() {
		if (instance == null) {
			instance = new SDcardTools();
		}
		return instance;
	}

	/**
	 * 判断是否有sdcard
	 * 
	 * @return
	 */
	public boolean hasSdcard() {

		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取apk包所在的文件夹下面的所有安装包的名称
	 * 
	 * @return
	 */
	public List<String> getApkFiles() {

		// Returns null when no card is mounted, the folder is missing or cannot be listed. Otherwise it is a
		// fixed-size list backed by the name array.
		List<String> list = null;
		if (hasSdcard()) {
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/WonderShare/gamemarket");

			if (file.exists() && file.isDirectory()) {

				String[] str = file.list();
				if (str != null) {
					list = Arrays.asList(str);
				}
			}
		}
		return list;
	}

	/**
	 * 获取sdcard的路径
	 * 
	 * @return
	 */
	public String getExtPath() {
		String path = null;
		if (hasSdcard()) {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		return path;
	}

	/**
	 * 获取包存储目录路径
	 * 
	 * @param context
	 * @return
	 */
	public String getPackagePath(Context context) {

		File file = context.getFilesDir();

		String str = file.toString();

		return str;
	}

	/**
	 * 获取图片名称
	 * 
	 * @param image_url
	 * @return
	 */
	public String getImageName(String image_url) {

		if (image_url != null) {

			// Takes the text after the last slash, e.g. "a/b/c.png" gives "c.png". With no slash
			// the whole string is returned.
			return image_url.substring(image_url.lastIndexOf("/") + 1);
		}
		return "";
	}

	/**
	 * 获取本地安装包文件的路径
	 * 
	 * @param apk_url
	 * @return
	 */
	public String getLocalFile(String apk_url) {
		String file_path = null;

		if (hasSdcard()) {

			if (apk_url.contains("?")) {

				// Keeps the last path segment with its slash and drops any query, e.g.
				// ".../dl/game.apk?v=2" becomes "<storage>/WonderShare/gamemarket/game.apk". Null
				// when no card is mounted.
				file_path = Environment.getExternalStorageDirectory().getPath() + "/WonderShare/gamemarket"
						+ apk_url.substring(apk_url.lastIndexOf("/", apk_url.indexOf("?")), apk_url.indexOf("?"));
			} else {

				file_path = Environment.getExternalStorageDirectory().getPath() + "/WonderShare/gamemarket"
						+ apk_url.substring(apk_url.lastIndexOf("/"));
			}

		}

		return file_path;
	}
}
