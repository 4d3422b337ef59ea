/*
 * Stores the app's user and reader settings as single key/value entries in the preferences
 * inherited from BasePreference, reached through one shared instance from getInstance. Each setter
 * opens an editor, puts one value and commits it at once, and each getter returns a fixed default
 * when the key has never been written. Some keys join a caller's argument to a fixed prefix or
 * suffix, so one method pair serves many books, names or members. The erratum-dialog methods store
 * a millisecond timestamp per member and compare it with the current clock.
 */
package com.obdera.chinaacc.ebook.pad.app.config;

import android.content.SharedPreferences.Editor;

import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.config.BasePreference;
import com.obdera.frame.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Define the specific methods of setting file
 */
public class AppSettings extends BasePreference {

    /**
     * Created on the first getInstance call and returned by every later call; nothing in this
     * class resets it.
     */
    protected static AppSettings instance;
    private static String versionKey = "version";

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     *  设置 app是否　第一次启动
     * @param first
     */
    public void setAppFirstStart(boolean first) {
        // commit writes the change synchronously and returns a boolean; that result is not checked
        // here or in the other setters.
        Editor editor = preferences.edit();
        editor.putBoolean("app_first_start", first);
        editor.commit();
    }

    /**
     * 阅读器引导界
     */
    public boolean isReadFirstStart() {
        // Defaults to true, so the reader guide counts as not yet shown until
        // setReadFirstStart(false) is stored.
        return preferences.getBoolean("read_first_start", true);
    }

    public void setReadFirstStart(boolean first) {
        Editor editor = preferences.edit();
        editor.putBoolean("read_first_start", first);
        editor.commit();
    }

    public String getUid() {
        // Empty string when no uid has been stored; setUid and saveUid both write this same key.
        return preferences.getString("uid", "");
    }

    public void setUid(String uid) {
        Editor editor = preferences.edit();
        editor.putString("uid", uid);
        editor.commit();
    }

    public String getBookShelfErratum(String name) {
        // The key is the prefix followed directly by name with no separator, e.g. name "12" gives
        // "book_shelf_erratum12"; an unset entry reads as empty.
        return preferences.getString("book_shelf_erratum" + name, "");
    }

    public void setBookShelfErratum(String name, String value) {
        Editor editor = preferences.edit();
        editor.putString("book_shelf_erratum" + name, value);
        editor.commit();
    }

    /**
     * 记录用户uid
     *
     * @param uid
     */
    public void saveUid(String uid) {
        // Same key and same effect as setUid.
        Editor editor = preferences.edit();
        editor.putString("uid", uid);
        editor.commit();
    }

    /**
     * 记录专业图片url
     *
     * @param name
     * @param value
     */
    public void setImageUrl(String name, String value) {
        // Empty values and the literal text "null" are skipped, so any URL stored earlier stays in
        // place instead of being cleared.
        if (StringUtils.isNotEmpty(value) && !"null".equals(value)) {
            Editor editor = preferences.edit();
            // The name is trimmed, so " acc " and "acc" share the key "accimage_url"; a null name
            // throws NullPointerException.
            editor.putString(name.trim() + "image_url", value);
            editor.commit();
        }
    }

    public String getImageUrl(String name) {
        String value = preferences.getString(name.trim() + "image_url", "");

        // A stored "null" reads back as empty, which matches what setImageUrl refuses to write.
        return "null".equals(value) ? "" : value;
    }

    public void setHasShownHotRecommend(boolean yes) {
        Editor editor = preferences.edit();
        editor.putBoolean("has_show_hotrecomm", yes);
        editor.commit();
    }

    /**
     * 获取用户专业
     *
     * @return
     */

    public String getLeadMajorId() {
        // No method in this class writes lead_major_id, so it reads as empty unless another writer
        // sets it.
        return preferences.getString("lead_major_id", "");
    }

    /**
     * 阅读器夜间模式设置
     *
     * @return
     */
    public boolean isNightModel() {
        return preferences.getBoolean("nightModel", false);
    }

    public void setNightModel(boolean nightModel) {
        Editor editor = preferences.edit();
        editor.putBoolean("nightModel", nightModel);
        editor.commit();
    }

    /**
     * 阅读器亮度设置
     *
     * @return
     */
    public int getBrightness() {
        // Defaults to 50; setBrightness stores any int as given, with no range check on either
        // side.
        return preferences.getInt("Brightness", 50);
    }

    public void setBrightness(int Brightness) {
        Editor editor = preferences.edit();
        editor.putInt("Brightness", Brightness);
        editor.commit();
    }

    /**
     * 阅读器背景样式
     *
     * @return
     */
    public int getReadTheme() {
        return preferences.getInt("ReadTheme", 0);
    }

    public void setReadTheme(int ReadTheme) {
        Editor editor = preferences.edit();
        editor.putInt("ReadTheme", ReadTheme);
        editor.commit();
    }

    /**
     * 阅读器文字大小
     *
     * @return
     */
    public int getReadTextSize() {
        // Defaults to 25 until setReadTextSize stores a value.
        return preferences.getInt("ReadTextSize", 25);
    }

    public void setReadTextSize(int ReadTextSize) {
        Editor editor = preferences.edit();
        editor.putInt("ReadTextSize", ReadTextSize);
        editor.commit();
    }

    /**
     * 阅读器字体样式
     *
     * @return
     */
    public int getReadTextStyle() {
        return preferences.getInt("ReadTextStyle", 1);
    }

    /**
     * 字体的行间距
     *
     * @return
     */
    public int getLineSpacing() {
        // Defaults to 80 until setLineSpacing stores a value.
        return preferences.getInt("LineSpacing", 80);
    }

    public void setLineSpacing(int lineSpacing) {
        Editor editor = preferences.edit();
        editor.putInt("LineSpacing", lineSpacing);
        editor.commit();
    }

    public void setReadTextStyle(int ReadTextStyle) {
        Editor editor = preferences.edit();
        editor.putInt("ReadTextStyle", ReadTextStyle);
        editor.commit();
    }

    /**
     * 设置阅读器无任何操作自动退出时间
     *
     * @return
     */
    public int getReadTimeOut() {
        // Defaults to 3; the number is stored and returned as given, with no unit or range applied
        // here.
        return preferences.getInt("ReadTimeOut", 3);
    }

    public void setReadTimeOut(int ReadTimeOut) {
        Editor editor = preferences.edit();
        editor.putInt("ReadTimeOut", ReadTimeOut);
        editor.commit();
    }

    /**
     * 设置阅读器无任何提醒休息时间
     *
     * @return
     */
    public int getRestReminder() {
        return preferences.getInt("RestReminder", 1);
    }

    public void setRestReminder(int RestReminder) {
        Editor editor = preferences.edit();
        editor.putInt("RestReminder", RestReminder);
        editor.commit();
    }

    /**
     * 设置阅读器翻页模式
     *
     * @return
     */
    public int getModelOfTurnPage() {
        return preferences.getInt("ModelOfTurnPage", 1);
    }

    public void setModelOfTurnPage(int ModelOfTurnPage) {
        Editor editor = preferences.edit();
        editor.putInt("ModelOfTurnPage", ModelOfTurnPage);
        editor.commit();
    }

    /**
     * 获取更多精品应用的时间
     *
     * @return
     */
    public String getMoreAppTime() {
        return preferences.getString("MoreAppTime", "");
    }

    public void setMoreAppTime(String MoreAppTime) {
        Editor editor = preferences.edit();
        editor.putString("MoreAppTime", MoreAppTime);
        editor.commit();
    }

    /**
     * 实现自动收题纠错
     *
     * @param auto
     */
    public void setAutoCollectMistake(boolean auto) {
        Editor editor = preferences.edit();
        editor.putBoolean("is_auto_collect_mistake", auto);
        editor.commit();
    }

    public boolean isAutoCollectMistake() {
        return preferences.getBoolean("is_auto_collect_mistake", true);
    }

    /**
     * 推荐课程上一次显示
     */
    public String getLastShowTime() {
        // Returns "0" when never set, otherwise the yyyy-MM-dd text from setLastShowTime, so a
        // caller comparing days must handle "0" on its own.
        return preferences.getString("last_show_time", "0");
    }

    public void setLastShowTime(Date date) {
        // Formats in the device's default time zone and keeps only the day, so any two moments on
        // the same local day store the same text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateText = sdf.format(date);
        Editor editor = preferences.edit();
        editor.putString("last_show_time", dateText);
        editor.commit();
    }

    /**
     * 记录章节考试图书
     */
    public String getExamEbookId() {
        return preferences.getString("exam_ebook_id", "");
    }

    public void setExamEbookId(String ebookId) {
        Editor editor = preferences.edit();
        editor.putString("exam_ebook_id", ebookId);
        editor.commit();
    }

    /**
     * 记录图书所有的章节对应的考试得分
     *
     * @param key
     * @param value
     */
    public void saveInt(String key, int value) {
        // The key is used exactly as given and shares one namespace with the fixed keys of this
        // class, so a key such as "Brightness" would overwrite that setting.
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        // Returns 0 both for an unset key and for a stored zero; the two cases cannot be told
        // apart here.
        return preferences.getInt(key, 0);
    }

    /**
     * 是否弹出勘误弹窗
     *
     * @return
     * @param memberId
     */
    public boolean shouldShowErratumDialog(String memberId) {
        Date date = new Date();
        DateUtil.formatDate(date);
        // Keyed per member id; 0 when never marked, so the first check returns true.
        long time = preferences.getLong(memberId + "isShowErratumDialog", 0l);
        // True only when more than 144000 ms have passed since the last mark; e.g. marked at time
        // T, a check at T+100000 gives false and one at T+150000 gives true. A clock set back
        // before T also gives false.
        if (System.currentTimeMillis() - time > 144000l) {
            return true;
        }
        return false;
    }

    public void markErratumDialogShown(String memberId) {
        Editor editor = preferences.edit();
        // Stores the current time under the per-member key that shouldShowErratumDialog and
        // isErratumDialogExpired both read.
        editor.putLong(memberId + "isShowErratumDialog", System.currentTimeMillis());
        editor.commit();
    }

    public boolean isErratumDialogExpired(String memberId) {
        Date date = new Date();
        DateUtil.formatDate(date);
        long time = preferences.getLong(memberId + "isShowErratumDialog", 0l);
        // Same key and same 144000 ms threshold as shouldShowErratumDialog, so the two give the
        // same answer for a member.
        if (System.currentTimeMillis() - time > 144000l) {
            return true;
        }
        return false;
    }

    public void markErratumDialogTime(String memberId) {
        Editor editor = preferences.edit();
        // Writes the same key as markErratumDialogShown, so either mark restarts the interval for
        // both checks.
        editor.putLong(memberId + "isShowErratumDialog", System.currentTimeMillis());
        editor.commit();
    }

    public int getUserTextSize() {
        return preferences.getInt("user_text_size", 0);
    }

    public void setUsingDebug(boolean using) {
        Editor editor = preferences.edit();
        // usingDebugKey is declared further down, but as a static field it is initialised when the
        // class loads, before any call reaches here.
        editor.putBoolean(usingDebugKey, using);
        editor.commit();
    }

    private static String usingDebugKey = "is_using_debug";

    public boolean isUsingDebug() {
        // Defaults to true when never set.
        return preferences.getBoolean(usingDebugKey, true);
    }

    private static String startTimeKey = "START_TIME";

    /**
     * 保存专业选择列表
     *
     * @return
     */
    public String getMajorSelectIdList() {
        // The key starts with "=", and any other reader of this list has to use that exact key.
        return preferences.getString("=major_select_major_id_list", "");
    }

    public void setMajorSelectIdList(String list) {
        Editor editor = preferences.edit();
        editor.putString("=major_select_major_id_list", list);
        editor.commit();
    }

    /**
     * 是否接受推送消息
     */
    public boolean isAcceptJpush(){
        // Defaults to true, so push messages count as accepted until setAcceptJpush(false) is
        // stored.
        return preferences.getBoolean("if_accept_jpush", true);
    }
    public void setAcceptJpush(boolean accept){
        Editor editor = preferences.edit();
        editor.putBoolean("if_accept_jpush", accept);
        editor.commit();
    }

    /***
     * 更多目录显示小心心提示
     *
     */

    public void setMoreTipsShow(Boolean isshow){
        Editor editor=preferences.edit();
        editor.putBoolean("more_tips_show",isshow);
        editor.commit();
    }

    public Boolean isMoreTipsShow(){
        // Defaults to true until setMoreTipsShow stores a value.
        return  preferences.getBoolean("more_tips_show",true);
    }


    /****
     * 交卷后是否直接显示题组

     */

    public void setParentSubQuesShow(Boolean flag){
        Editor editor=preferences.edit();
        editor.putBoolean("isfrsit_show_parent_sub_ques",flag);
        editor.commit();

    }

    public Boolean isParentSubQuesShow(){
        // Defaults to true until setParentSubQuesShow stores a value.
        return preferences.getBoolean("isfrsit_show_parent_sub_ques",true);
    }

}
