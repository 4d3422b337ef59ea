/*
 * Checks whether the companion app with the package named in launch is installed and new enough,
 * then starts it through an implicit intent carrying the current page's cwId, videoId and pointId.
 * A missing app, or a version code below 4, leads to a confirm dialog whose right button opens a
 * download address. No network, or a failed start, shows a toast instead. launch must run first,
 * since it stores the page that startMobileClass reads.
 */
package com.obdera.chinaacc.ebook.pad.read.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.CommonDialogFragment;
import com.obdera.chinaacc.ebook.pad.read.drawing.IconElement;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;

/**
 * 启动移动班应用
 */

public class MobileClassLauncher {
    /**
     * Used for the package lookup, the toasts, the dialog and every startActivity call;
     * showDownloadAlert casts it to FragmentActivity, so it must be one.
     */
    private Context context;
    private IconElement pageInfo;

    public MobileClassLauncher(Context context) {
        this.context = context;
    }

    public void launch(IconElement pageInfo) {
        // Kept in a field because startMobileClass reads the page's cwId, videoId and pointId from
        // it.
        this.pageInfo = pageInfo;
        PackageInfo packageInfo = null;
        try {
            // A missing package throws NameNotFoundException, which is caught so packageInfo stays
            // null and the download prompt follows.
            packageInfo = context.getPackageManager().getPackageInfo("com.obdera.chinaacc.mobileClass.pad", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            Logger.info("LaunchOhterAppService", "packageInfo==null");
            showDownloadAlert("您好，是否下载移动班听课 ？");
        } else {
            // 取版本号
            int versionCode = packageInfo.versionCode;
            Logger.info("versionCode", "-----versionCode:   " + versionCode);
            // 检测版本号
            if (versionCode < 4) {
                // 要求升级
                showDownloadAlert("移动班版本过低，是否立即更新？");
            } else {
                try {
                    if (NetworkUtils.isNetworkAvailable(context))
                        startMobileClass(context);
                    else
                        Toast.makeText(context, "连接网络失败，请检查是否已连接网络！", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "启动《移动班》应用失败！", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startMobileClass(Context context) {

        // Implicit intent: the target app must declare a filter for this action, or startActivity
        // throws and launch shows its failure toast.
        Intent intent = new Intent("android.intent.action.chinaacc.ebook.pad");

        String cwId = pageInfo.cwId;
        String videoId = pageInfo.videoId;
        String pointId = pageInfo.pointId;

        // The receiving side reads the array by position: cwId, videoId, pointId in that order.
        intent.putExtra("extra_string_array", new String[]{cwId, videoId, pointId});

        this.context.startActivity(intent);
    }

    private void showDownloadAlert(String content) {
        new CommonDialogFragment().setContent(content).setLeftText("取消").setRightText("确定", R.color.common_blue).setListener(new CommonDialogFragment.DialogClickListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                // The right button sends the download address to whatever app handles ACTION_VIEW
                // for it; the left button does nothing in this listener.
                Uri uri2 = Uri
                        .parse("http://downloads.example/android/app-pad.apk");
                Intent it = new Intent(Intent.ACTION_VIEW, uri2);
                context.startActivity(it);
            }
        }).show(((FragmentActivity) context).getSupportFragmentManager(), "showDownLoadAppAlert");
    }

}
