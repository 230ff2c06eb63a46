/*
 * Holds process-wide shared values for the app: mutable static flags and IDs, request parameter
 * name constants, external storage directory suffixes, and the fixed list of post categories. A
 * lazily created singleton carries the storage helpers. MarkDir reaches it through getInstance,
 * which is created on first use and reused afterwards. Directory paths are built by appending a
 * suffix such as USERPIC to the external storage root returned by getExtPath.
 */
package com.example.wondershare.utils;

import android.app.Activity;
import android.os.Environment;

import com.example.wondershare.R;
import com.example.wondershare.model.PostTypeModel;

import java.io.File;
import java.util.ArrayList;

public class Util {

    /**
     * The private constructor leaves getInstance as the only way to obtain an instance.
     */
    private Util() {
    }

    private static Util util;

    /**
     * These mutable statics are shared by every caller in the process; a change made anywhere is
     * seen everywhere.
     */
    public static int flag = 0;
    public static String chn = ""; // 渠道号
    public static String uid = ""; // 用户的usercode
    public static String tencentBind = ""; // 是否绑定
    public static String sinaBind = ""; // 是否绑定

    /** 启动时的id值 */
    public static final int STARTID = 561;

    public static final String VER = "ver";
    /** 步数的标志 */
    public static final int STEPFLAG = 3;
    public static final int PRAISEFLAG = 2;
    /** 请求数量 */
    public static final String GETCOUNT = "getcount";
    /** 用户编号 */
    public static final String UID = "uid";
    /** 用户名 */
    public static final String UNAME = "uname";
    /** 帖子id */
    public static final String PID = "pid";
    /** 标题 */
    public static final String PTITLE = "ptitle";
    /** 内容 */
    public static final String PDETAILS = "pdetails";
    /** 帖子类型id */
    public static final String PTID = "ptid";
    /** 评论内容 */
    public static final String VCONTENT = "vcontent";
    public static final String CTYPE = "ctype";
    /** 用户昵称 */
    public static final String UNICKNAME = "unickname";
    /** action */
    public static final String ACTION = "action";
    public static final String MINVER = "minVer";
    public static final String URL = "url";
    /** 设备 */
    public static final String IMEI = "imei";
    public static final String COMID = "comid";
    /** 数据类型 */
    public static final String PTYPE = "ptype";
    public static final String INO = "ino";

    /**
     * 判断SDCARD是否存在
     */
    public boolean hasSDCard() {
        // Returns true only for the MEDIA_MOUNTED state, so a read-only mount or a missing card
        // gives false.
        if (android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取SD卡根目录
     */
    public String getExtPath() {
        // Returns "" when no card is mounted; callers that append a suffix then get a path
        // starting at the filesystem root.
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getPath();
        } else {
            return "";
        }
    }

    /**
     * 获取程序本目录
     */
    public String getPackagePath(Activity activity) {
        // Returns the app's internal files directory.
        String stemp = activity.getFilesDir().toString();
        return stemp;
    }

    /**
     * 创建目录
     */
    public static void MarkDir(String exts) {
        // With no card the path is the suffix alone, for example "/WonderShare/userpic/"; the
        // result of mkdirs is ignored, so failure is silent.
        File dir = new File(Util.getInstance().getExtPath() + exts);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 获取图片名
     */
    public String getImageName(String imgString) {
        String result = "";
        if (imgString != null) {
            // The result keeps the leading slash: "a/b/c.jpg" gives "/c.jpg". A string with no
            // slash gives lastIndexOf -1, and substring(-1) throws
            // StringIndexOutOfBoundsException.
            result = imgString.substring(imgString.lastIndexOf("/"));
        }
        return result;
    }

    public static Util getInstance() {
        // Created on the first call and reused on later calls.
        if (null == util) {
            util = new Util();
        }
        return util;
    }

    /**
     * 判断SDCard上的文件是否存在
     */
    public boolean getBitmapFromSdcard(String dir) {
        boolean dirFilee = false;
        File dirFile = new File(dir);
        if (dirFile.exists()) {
            dirFilee = true;
        }
        return dirFilee;
    }

    /**
     * Suffixes appended to getExtPath, for example by MarkDir; each begins and ends with a slash.
     */
    public static final String USERPIC = "/WonderShare/userpic/";
    public static final String ACTIVITYPIC = "/WonderShare/activitypic/";
    public static final String POSTPIC = "/WonderShare/postpic/";
    public static final String CLASSIFY = "/WonderShare/classify/";
    public static final String IMAGES = "/WonderShare/images/";
    public static boolean isShowGeneralize = false;
    public static boolean isUpdating = false;
    public static boolean hasCommentPopup = false;

    public static boolean isShowRandomUser = false;
    public static boolean isRandomUser = false;

    /**
     * Builds a new list on every call, so callers may change it freely; it holds four categories
     * in a fixed order, each pairing drawable resource ids with a display name and a fixed ptid
     * string.
     */
    public static ArrayList<PostTypeModel> getPostTypeModelList() {
        ArrayList<PostTypeModel> list = new ArrayList<PostTypeModel>();
        PostTypeModel model = new PostTypeModel();
        model.setBgPicId(R.drawable.bg_neihan);
        model.setLogoId(R.drawable.logo_neihan);
        model.setPtname("内涵");
        model.setPtid("ff1217b7-98a0-4fac-80cd-c40e500e8f38");

        PostTypeModel model1 = new PostTypeModel();
        model1.setBgPicId(R.drawable.bg_gaoxiao);
        model1.setLogoId(R.drawable.logo_gaoxiao);
        model1.setPtname("搞笑");
        model1.setPtid("d363be7a-1865-4c0a-b516-e6aec8f068f4");

        PostTypeModel model2 = new PostTypeModel();
        model2.setBgPicId(R.drawable.bg_duanzi);
        model2.setLogoId(R.drawable.logo_duanzi);
        model2.setPtname("段子");
        model2.setPtid("7f209735-56de-4a46-a2df-c4d73b5486f9");

        PostTypeModel model3 = new PostTypeModel();
        model3.setBgPicId(R.drawable.bg_meitu);
        model3.setLogoId(R.drawable.logo_meitu);
        model3.setPtname("美图");
        model3.setPtid("2f0ea64b-0882-40eb-828e-83761867f2b4");

        list.add(model);
        list.add(model1);
        list.add(model2);
        list.add(model3);

        return list;
    }
}
