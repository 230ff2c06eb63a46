/*
 * Persists small pieces of app state as key-value pairs in two private SharedPreferences files:
 * the "MainActivity" file for flags, user profile fields, account, money and tag/alias strings,
 * and the "drafts" file for two kinds of unsent post drafts. Every writer opens an Editor, puts
 * its values and calls commit, which writes synchronously on the calling thread. Readers fall back
 * to a fixed default (false, "", 0 or null) when the key is missing. Most methods also return that
 * default when the Context is null, but the draft methods require a non-null Context. Several keys
 * are shared between methods, such as the account, money and checkable keys that writeUserInfo
 * also sets, so the last writer wins.
 */
package com.example.wondershare.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.example.wondershare.model.UserInfoModel;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 数据处理工具类
 */
public class SharePrefUtils {

    /**
     * Name of the main preferences file that all non-draft methods read and write.
     */
    private static final String PREFERENCES_NAME = "MainActivity";
    /**
     * 草稿箱
     */
    public static final String PREFERENCES_DRAFTS_NAME = "drafts";
    private static final String KEY_FLAG_FIRST_START = "flag_first_start";
    private static final String KEY_FLAG_FIRST_ACTIVE = "flag_first_active";
    private static final String KEY_FLAG_FIRST_SHARE_TO_WECHATMOMENTS = "flag_first_share_to_wechatMoments";
    private static final String KEY_FLAG_FIRST_SHARE_TO_TENCENTWEIBO = "flag_first_share_to_tencentWeibo";
    private static final String KEY_FLAG_FIRST_SHARE_TO_SINAWEIBO = "flag_first_share_to_sinaWeibo";
    private static final String KEY_FLAG_CHECKABLE = "flag_checkable";
    private static final String KEY_FLAG_CREATE_GENERALIZE_APK = "flag_create_generalize_apk";

    private static final String KEY_UID = "uid";
    private static final String KEY_NICK = "nick";
    private static final String KEY_HEAD = "head";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_ISTENCENTBIND = "istencentbind";
    private static final String KEY_ISSINABIND = "issinabind";
    private static final String KEY_TENCENTID = "tencentid";
    private static final String KEY_SINAID = "sinaid";
    private static final String KEY_ID = "id";
    private static final String KEY_ALIPAY_ACCOUNT = "alipay_account";
    private static final String KEY_MONEY = "money";
    private static final String KEY_IS_RANDOM_USER = "is_random_user";
    private static final String KEY_JPUSH_TAG = "jpush_tag";
    private static final String KEY_JPUSH_ALIAS = "jpush_alias";

    /**
     * 段子
     */
    public static final String DRAFT_PTID = "ptid";
    public static final String DRAFT_PTNAME = "ptname";
    public static final String DRAFT_TEXT = "text";
    public static final String DRAFT_PICTYPE = "picType";
    public static final String DRAFT_PICURI = "picUri";

    /**
     * PK
     */
    public static final String DRAFT_PK_TEXT = "pk_text";
    public static final String DRAFT_PK_PICTYPE = "pk_picType";
    public static final String DRAFT_PK_PICURI = "pk_picUri";

    /**
     * Stores the first-start flag; with a null context nothing is written.
     */
    public static void writeFlagFirstStart(Context context, boolean bln) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_FLAG_FIRST_START, bln);
            editor.commit();
        }
    }

    /**
     * Returns false both when the flag was never written and when context is null, so callers
     * cannot tell those cases apart.
     */
    public static boolean readFlagFirstStart(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getBoolean(KEY_FLAG_FIRST_START, false)
                : false;
    }

    public static void writeFlagFirstActive(Context context, boolean bln) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_FLAG_FIRST_ACTIVE, bln);
            editor.commit();
        }
    }

    public static boolean readFlagFirstActive(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getBoolean(KEY_FLAG_FIRST_ACTIVE, false)
                : false;
    }

    /**
     * 是否第一次分享到自己空间
     * 
     * @param type 1微信朋友圈 2腾讯微博 3新浪微博
     */
    public static void writeFlagFirstShare(Context context, int type,
            boolean bln) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            switch (type) {
                case 1:
                    editor.putBoolean(KEY_FLAG_FIRST_SHARE_TO_WECHATMOMENTS,
                            bln);
                    break;
                case 2:
                    editor.putBoolean(KEY_FLAG_FIRST_SHARE_TO_TENCENTWEIBO,
                            bln);
                    break;
                case 3:
                    editor.putBoolean(KEY_FLAG_FIRST_SHARE_TO_SINAWEIBO, bln);
                    break;
            }
            editor.commit();
        }
    }

    /**
     * 是否第一次分享到自己空间
     * 
     * @param type 1微信朋友圈 2腾讯微博 3新浪微博
     */
    public static boolean readFlagFirstShare(Context context, int type) {
        boolean result = false;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            switch (type) {
                case 1:
                    result = sp.getBoolean(KEY_FLAG_FIRST_SHARE_TO_WECHATMOMENTS,
                            false);
                    break;
                case 2:
                    result = sp.getBoolean(KEY_FLAG_FIRST_SHARE_TO_TENCENTWEIBO,
                            false);
                    break;
                case 3:
                    result = sp.getBoolean(KEY_FLAG_FIRST_SHARE_TO_SINAWEIBO,
                            false);
                    break;
            }
        }
        return result;
    }

    /**
     * Reads a flag with no dedicated writer in this class; only writeUserInfo sets it, from the
     * model's isexamine value.
     */
    public static boolean readFlagCheckable(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getBoolean(KEY_FLAG_CHECKABLE, false)
                : false;
    }

    /**
     * Shares KEY_ALIPAY_ACCOUNT with writeUserInfo, so a later writeUserInfo call overwrites the
     * value stored here.
     */
    public static void writeApliayAccount(Context context, String account) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            editor.putString(KEY_ALIPAY_ACCOUNT, account);
            editor.commit();
        }
    }

    public static String readAlipayAccount(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getString(KEY_ALIPAY_ACCOUNT, "") : "";
    }

    /**
     * Normalises the amount to a whole number before storing; new BigDecimal throws
     * NumberFormatException for null or non-numeric text, and then nothing is committed.
     */
    public static void writeMoney(Context context, String money) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            // The pattern has no fraction digits or grouping, so the value is rounded with
            // DecimalFormat's default HALF_EVEN mode: "12.5" becomes "12", "13.5" becomes "14" and
            // "3.7" becomes "4".
            DecimalFormat df = new DecimalFormat("#####0");
            editor.putString(KEY_MONEY, df.format(new BigDecimal(money)));
            editor.commit();
        }
    }

    /**
     * Returns "" if nothing was stored; the value may be a rounded integer string from writeMoney
     * or the raw umoney string from writeUserInfo.
     */
    public static String readMoney(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getString(KEY_MONEY, "") : "";
    }

    public static void writeFlagApplyGeneralizePackage(Context context,
            boolean bln) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_FLAG_CREATE_GENERALIZE_APK, bln);
            editor.commit();
        }
    }

    public static boolean readFlagApplyGeneralizePackage(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getBoolean(KEY_FLAG_CREATE_GENERALIZE_APK,
                false) : false;
    }

    /**
     * Overwrites every profile key in one commit; passing null writes the values of a freshly
     * constructed UserInfoModel in place of the stored profile.
     */
    public static void writeUserInfo(Context context, UserInfoModel model) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            if (model == null) {
                model = new UserInfoModel();
            }
            editor.putString(KEY_UID, model.getWpUid());
            editor.putString(KEY_NICK, model.getNick());
            editor.putString(KEY_HEAD, model.getHead());
            editor.putString(KEY_GENDER, model.getGender());
            editor.putInt(KEY_ISTENCENTBIND, model.getIstencentbind());
            editor.putInt(KEY_ISSINABIND, model.getIssinabind());
            editor.putString(KEY_TENCENTID, model.getTencentid());
            editor.putString(KEY_SINAID, model.getSinaid());
            editor.putInt(KEY_ID, model.getId());
            editor.putString(KEY_ALIPAY_ACCOUNT, model.getAlipaynum());
            // Money is stored as given here, without the rounding that writeMoney applies.
            editor.putString(KEY_MONEY, model.getUmoney());
            // Only an isexamine of exactly 1 stores true; any other value stores false.
            editor.putBoolean(KEY_FLAG_CHECKABLE, model.getIsexamine() == 1 ? true : false);
            editor.commit();
        }
    }

    /**
     * Returns null for a null context, otherwise a new model filled from eight keys. The id,
     * account, money and checkable values are not copied into it and must be read through their
     * own methods.
     */
    public static UserInfoModel readUserInfo(Context context) {
        UserInfoModel model = null;
        if (context != null) {
            model = new UserInfoModel();
            SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
            model.setWpUid(sp.getString(KEY_UID, ""));
            model.setNick(sp.getString(KEY_NICK, ""));
            model.setHead(sp.getString(KEY_HEAD, ""));
            // The gender default is the string "0", unlike the other string fields, which default
            // to "".
            model.setGender(sp.getString(KEY_GENDER, "0"));
            model.setIstencentbind(sp.getInt(KEY_ISTENCENTBIND, 0));
            model.setIssinabind(sp.getInt(KEY_ISSINABIND, 0));
            model.setTencentid(sp.getString(KEY_TENCENTID, ""));
            model.setSinaid(sp.getString(KEY_SINAID, ""));
        }
        return model;
    }

    /**
     * Reads the id written by writeUserInfo; 0 means not stored or a null context.
     */
    public static int readUserId(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getInt(KEY_ID, 0) : 0;
    }

    /**
     * 保存段子草稿
     */
    public static void saveDuanZiDrafts(Context context, String ptid,
            String ptname, String text, String picUri, String picType) {
        Editor editor = context.getSharedPreferences(PREFERENCES_DRAFTS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(DRAFT_PTID, ptid);
        editor.putString(DRAFT_PTNAME, ptname);
        editor.putString(DRAFT_TEXT, text);
        editor.putString(DRAFT_PICTYPE, picType);
        editor.putString(DRAFT_PICURI, picUri);
        editor.commit();
    }

    /**
     * 清空段子草稿
     */
    public static void clearDuanZiDrafts(Context context) {
        Editor editor = context.getSharedPreferences(PREFERENCES_DRAFTS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(DRAFT_PTID, "");
        editor.putString(DRAFT_PTNAME, "");
        editor.putString(DRAFT_TEXT, "");
        editor.putString(DRAFT_PICTYPE, "");
        editor.putString(DRAFT_PICURI, "");
        editor.commit();
    }

    /**
     * 保存PK草稿
     */
    public static void savePKDrafts(Context context, String text,
            String picUri, String picType) {
        Editor editor = context.getSharedPreferences(PREFERENCES_DRAFTS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(DRAFT_PK_TEXT, text);
        editor.putString(DRAFT_PK_PICTYPE, picType);
        editor.putString(DRAFT_PK_PICURI, picUri);
        editor.commit();
    }

    /**
     * 清空PK草稿
     */
    public static void clearPKDrafts(Context context) {
        Editor editor = context.getSharedPreferences(PREFERENCES_DRAFTS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(DRAFT_PK_TEXT, "");
        editor.putString(DRAFT_PK_PICTYPE, "");
        editor.putString(DRAFT_PK_PICURI, "");
        editor.commit();
    }

    public static void writeIsRandomUser(Context context, boolean b) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_IS_RANDOM_USER, b);
            editor.commit();
        }
    }

    public static boolean readIsRandomUser(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getBoolean(KEY_IS_RANDOM_USER, false) : false;
    }

    /**
     * Serialises the set as a JSON array string, because values are stored as a single string.
     */
    public static void writeJPushTag(Context context, Set<String> tags) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            JSONArray jsonArray = new JSONArray(tags);
            editor.putString(KEY_JPUSH_TAG, jsonArray.toString());
            editor.commit();
        }
    }

    /**
     * Returns null when context is null or nothing was stored; otherwise rebuilds a HashSet from
     * the JSON array, so duplicate entries collapse.
     */
    public static Set<String> readJPushTag(Context context) {
        Set<String> tag = null;
        if (context != null) {
            String tagJsonStr = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).getString(KEY_JPUSH_TAG, "");
            if (!tagJsonStr.equals("")) {
                try {
                    // The set is created before parsing, so a JSONException still returns it,
                    // empty or partly filled, instead of null.
                    tag = new HashSet<String>();
                    JSONArray jsonArray = new JSONArray(tagJsonStr);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        tag.add(jsonArray.getString(j));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return tag;
    }

    /**
     * Stores the alias string as given under its own key.
     */
    public static void writeJPushAlias(Context context, String alias) {
        if (context != null) {
            Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE).edit();
            editor.putString(KEY_JPUSH_ALIAS, alias);
            editor.commit();
        }
    }

    /**
     * Returns "" when no alias was stored or context is null.
     */
    public static String readJPushAlias(Context context) {
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE).getString(KEY_JPUSH_ALIAS, "") : "";
    }
}
