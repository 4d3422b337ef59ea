/*
 * Shows a full-window popup that shares a fixed text recommendation, with the current book name
 * and the app's share link, through the WeChat SDK. The constructor sets the content view, loads
 * the app id, share link and window size, then finds the two share targets and binds this class as
 * click handler for them and for the root view. A tap on the root closes the popup. A tap on
 * either target checks the network and calls shareToWeixin, which sends the message to a chat or
 * to the timeline depending on the scene passed.
 */
package com.obdera.chinaacc.ebook.pad.read.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class SharePopupWindow extends PopupWindow implements
        android.view.View.OnClickListener {


    private View contentView;
    private Context context;
    private View friendShareView, weixinShareView;
    private Resources resources;


    /**
     * Read from AppConfig.getSharePath() when the popup is built, and appended to the end of each
     * shared text.
     */
    private String appShareUrl = null;

    private int shareState = 0;

    private String shareTitle;


    // wechat
    private String weixinAppId;


    /**
     * Order matters: bindClickListeners needs the views found by initViews, and both need the
     * content view inflated first.
     */
    public SharePopupWindow(Context context) {
        super(context);
        this.context = context;
        contentView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_read_share, null);
        setContentView(contentView);
        initShareData();
        initViews();
        bindClickListeners();
    }

    private void initShareData() {
        shareTitle = "分享给好友";

        // App id used both to create the SDK API object and to register the app before each send.
        weixinAppId = AssetConfig.getInstance().getProperties().getProperty("weixinappid");

        Logger.info("sharepopupWindow", "weixinappkey----"+weixinAppId);

        resources = context.getResources();

        // Filling the whole window over a translucent black background (alpha 0x44) dims the
        // screen behind. A tap anywhere outside the share targets then lands on the root view and
        // closes the popup.
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.FILL_PARENT);
        setBackgroundDrawable(new ColorDrawable(0x44000000));
        appShareUrl = AppConfig.getSharePath();
    }

    private void initViews() {

        friendShareView = contentView.findViewById(R.id.friend_share);
        weixinShareView = contentView.findViewById(R.id.weixin_share);

    }

    private void bindClickListeners() {

        friendShareView.setOnClickListener(this);
        weixinShareView.setOnClickListener(this);

        // 整个背景，点击任何地方，都进行关闭
        View rootView = contentView.findViewById(R.id.root_view);
        rootView.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The share views handle their own clicks, so a tap on them does not also reach this
            // dismiss case. The popup stays open after a share.
            case R.id.root_view:
                this.dismiss();
                break;
            case R.id.weixin_share:
                // weixin_share posts to a single chat (WXSceneSession) and friend_share to the
                // timeline (WXSceneTimeline). Without a network, only a toast is shown.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    shareToWeixin(SendMessageToWX.Req.WXSceneSession);
                } else {
                    ToastUtils.show(context, "请先连接网络...");
                }

                break;
            case R.id.friend_share:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    shareToWeixin(SendMessageToWX.Req.WXSceneTimeline);
                } else {
                    ToastUtils.show(context, "请先连接网络...");
                }

                break;


        }
    }



    /**
     * 分享到微信
     * @param shareType 0 session 1 timeline
     */
    private void shareToWeixin(int shareType){
        // Any scene other than these two does nothing. Both branches create a fresh API object,
        // check that WeChat is installed, register the app id and send a WXTextObject. Its text
        // and the message description hold the same string, and the timeline branch also sets a
        // title.
        if(shareType == SendMessageToWX.Req.WXSceneSession){
            IWXAPI wxapi = WXAPIFactory.createWXAPI(context, weixinAppId);
            boolean isAppInstalled = wxapi.isWXAppInstalled();
            if(isAppInstalled){


                wxapi.registerApp(weixinAppId);

                WXTextObject textObj = new WXTextObject();
                String curShareBookName = "";
                // When the book name is empty, the book clause is left out and the text runs
                // straight from the app name to the recommendation and link.
                if (StringUtils.isNotEmpty(ReadActivity.bookName)) {
                    curShareBookName = "看“"+ReadActivity.bookName+"”的图书";
                }
                textObj.text = "我正使用“梦想成真电子书”软件"+ curShareBookName +"，能看书的同时也可以做题，提高了不少我的学习效率，推荐你也使用一下：" +appShareUrl;

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;

                msg.description = "我正使用“梦想成真电子书”软件" + curShareBookName + "，能看书的同时也可以做题，提高了不少我的学习效率，推荐你也使用一下：" +appShareUrl;


                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Each request gets a new transaction id built from the clock.
                req.transaction = buildTransactionId("text");
                req.message = msg;


                req.scene = shareType;
                wxapi.sendReq(req);
            }else{
                ToastUtils.show(context, "抱歉，您未安装微信应用，不能分享到微信朋友圈");
            }

        }else if(shareType == SendMessageToWX.Req.WXSceneTimeline){
            IWXAPI wxapi = WXAPIFactory.createWXAPI(context, weixinAppId);
            boolean isAppInstalled = wxapi.isWXAppInstalled();
            if(isAppInstalled){


                wxapi.registerApp(weixinAppId);

                WXTextObject textObj = new WXTextObject();
                String curShareBookName = "";
                if (StringUtils.isNotEmpty(ReadActivity.bookName)) {
                    curShareBookName = "看“"+ReadActivity.bookName+"”的图书";
                }
                textObj.text = "我正使用“梦想成真电子书”软件" + curShareBookName + "，能看书的同时也可以做题，提高了不少我的学习效率，推荐你也使用一下：" + appShareUrl;



                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObj;

                msg.title = "title";

                msg.description = "我正使用“梦想成真电子书”软件" + curShareBookName + "，能看书的同时也可以做题，提高了不少我的学习效率，推荐你也使用一下：" + appShareUrl;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransactionId("text");
                req.message = msg;


                req.scene = shareType;
                wxapi.sendReq(req);
            }else{
                ToastUtils.show(context, "抱歉，您未安装微信应用，不能分享到微信朋友圈");
            }
        }
    }

    /**
     * Joins the type with the current time in milliseconds, for example "text" followed by the
     * millisecond count. A null type yields the digits alone, and two calls in the same
     * millisecond give equal ids.
     */
    private String buildTransactionId(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
