/*
 * Carries session-wide page parameters (member id, user name and nick, two extra strings, a
 * shelf-sync flag and an auto-play flag) in static fields shared by the whole process. The
 * Parcelable methods only copy those statics: writeToParcel writes the current static values, and
 * building a PageExtra from a Parcel overwrites them. As a result, unparcelling any instance
 * changes what every static getter returns afterwards. The member id is also saved through
 * AppSettings so it can be read back later with getSavedUid.
 */
package com.obdera.chinaacc.ebook.pad.app.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;

/**
 * ClassName:PageExtra Description: 初始化界面时传入的参数类
 */
public class PageExtra implements Parcelable {

    /**
     * All state is static: every PageExtra instance, and code that never creates one, reads the
     * same values.
     */
    private static String memberId = "";
    private static String userName = "";
    private static String userNick = "";
    private static String extraOne;
    private static String extraTwo;

    private static boolean shelfSyncPending = false;
    private static boolean autoPlay = false;

    /**
     * Reads a five-string array and then a two-boolean array, which matches the order written by
     * writeToParcel. Changing the array sizes or the order on one side only would shift every
     * value.
     */
    public PageExtra(Parcel in) {
        String[] stringData = new String[5];
        in.readStringArray(stringData);
        memberId = stringData[0];
        userName = stringData[1];
        userNick = stringData[2];
        extraOne = stringData[3];
        extraTwo = stringData[4];
        
        boolean[] booleanData = new boolean[2];
        in.readBooleanArray(booleanData);
        shelfSyncPending = booleanData[0];
        autoPlay = booleanData[1];

    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // String order is memberId, userName, userNick, extraOne, extraTwo, then the booleans
        // shelfSyncPending and autoPlay. The constructor depends on exactly this layout.
        dest.writeStringArray(new String[] { memberId, userName, userNick, extraOne, extraTwo });
        dest.writeBooleanArray(new boolean[] { shelfSyncPending, autoPlay });
    }

    /**
     * Built with the support-library ParcelableCompat helper. The class loader argument is not
     * used, because every field is a String or a boolean.
     */
    public static final Creator<PageExtra> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<PageExtra>() {
        @Override
        public PageExtra createFromParcel(Parcel in, ClassLoader classLoader) {
            return new PageExtra(in);
        }

        @Override
        public PageExtra[] newArray(int size) {
            return new PageExtra[size];
        }
    });

    /**
     * Turns a null member id into "", so callers can compare the result without a null check. The
     * other string getters return whatever was last set, which can be null.
     */
    public static String getMemberId() {
        return memberId == null ? "" : memberId;
    }

    public static void setMemberId(String memberId) {
        // Also persisted through AppSettings. That persisted copy is what getSavedUid reads,
        // and it can differ from the static field.
        PageExtra.memberId = memberId;
        // 保存memberId
        AppSettings.getInstance().setUid(memberId);
    }

    /**
     * Reads the id from AppSettings rather than from the static field. After a restart it can
     * still hold a value while getMemberId returns "".
     */
    public static String getSavedUid() {
        return AppSettings.getInstance().getUid();
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        PageExtra.userName = userName;
    }

    public static String getUserNick() {
        return userNick;
    }

    public static void setUserNick(String userNick) {
        PageExtra.userNick = userNick;
    }

    public static boolean isShelfSyncPending() {
        return shelfSyncPending;
    }

    public static void setShelfSyncPending(boolean shelfSyncPending) {
        PageExtra.shelfSyncPending = shelfSyncPending;
    }

    public static boolean isAutoPlay() {
        return autoPlay;
    }

    public static void setAutoPlay(boolean autoPlay) {
        PageExtra.autoPlay = autoPlay;
    }
}
