/*
 * Runs an Alipay payment through a Handler in two background steps. fetchOrder runs the supplied
 * PayTask on a new thread and passes it the handler. The task reports back with sendResult, which
 * sends message 11, or with sendCancel, which sends message 10. On the handler's thread, message
 * 11 with non-empty order info calls pay. pay then runs the SDK pay call on another thread and
 * posts its result string as message 1. Status "9000" leads to onPaySuccess, and every other
 * outcome leads to onPayFailure.
 */
package com.obdera.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * 阿里巴巴支付帮助类
 * 
 */
public class PayHelper {

    private Activity activity;// 宿主
    private PayHandler handler;
    private PayCallback callback;
    private PayTask payTask;

    public PayHelper(Activity activity, PayTask payTask) {
        this.activity = activity;
        this.payTask = payTask;
        // The handler uses the constructing thread's looper when it has one, and otherwise the
        // main looper, so handleMessage and the callbacks run on that thread.
        Looper loop = Looper.myLooper();
        if (loop != null) {
            handler = new PayHandler(this, loop);
        } else {
            Looper mainLoop = Looper.getMainLooper();
            if (mainLoop != null) {
                handler = new PayHandler(this, mainLoop);
            } else {
                handler = null;
            }
        }
    }

    /** 处理回调 */
    public final class PayHandler extends Handler {
        private PayHelper payHelper;

        public PayHandler(PayHelper payHelper, Looper loop) {
            super(loop);
            this.payHelper = payHelper;
        }

        /**
         * 发送订单信息，由handleMessage发起支付
         * 
         * @param info
         */
        public void sendResult(String info) {
            // Message.obtain takes the message from the framework pool instead of allocating a new
            // one.
            Message msg = Message.obtain();
            msg.what = 11;
            msg.obj = info;
            sendMessage(msg);
        }

        /** 发送取消消息 */
        public void sendCancel() {
            Message msg = Message.obtain();
            msg.what = 10;
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 支付结果
            case 1:
                Log.v("AliPayer", "\u89e3\u6790result");
                PayResult pr = new PayResult((String) msg.obj);

                // Only "9000" counts as success. "8000" and any other status, for example "6001",
                // lead to onPayFailure and differ only in the log line.
                String resultStatus = pr.resultStatus;
                if (TextUtils.equals(resultStatus, "9000")) {
                    Log.v("AliPayer", "\u6210\u529f");
                    if (callback != null) {
                        callback.onPaySuccess();
                    }
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    Log.v("AliPayer", "\u5931\u8d25");
                    if (callback != null) {
                        callback.onPayFailure();
                    }

                } else {
                    Log.v("AliPayer", "\u53d6\u6d88");
                    if (callback != null) {
                        callback.onPayFailure();
                    }
                }
                break;
            // 显示检查结果
            case 2:
                // Shows msg.obj, joined to a fixed prefix, in a short toast over the host
                // activity.
                Toast.makeText(activity,
                        "\u68c0\u67e5\u7ed3\u679c\u4e3a\uff1a" + msg.obj, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 10:
                // A cancel from the order task is reported to the callback as a failure.
                if (callback != null) {
                    callback.onPayFailure();
                }
                break;
            case 11:
                String info = (String) msg.obj;
                // A null or empty order string skips payment and reports failure.
                if (!TextUtils.isEmpty(info)) {
                    pay(info);
                } else {
                    if (callback != null) {
                        callback.onPayFailure();
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * fetch the order info in a background thread
     */
    public void fetchOrder() {
        // The order task runs on its own thread, so its work stays off the caller's thread and its
        // results come back through the handler.
        new Thread() {
            @Override
            public void run() {
                // With no PayTask set, nothing runs and no callback is ever fired.
                if (PayHelper.this.payTask != null) {
                    PayHelper.this.payTask.execute(handler);
                }
            }
        }.start();
    }

    /**
     * execute the payment order
     */
    protected void pay(final String orderInfo) {
        // The PayTask call runs on a new thread, not the handler's. Its returned string comes back as
        // message 1 and is parsed by PayResult on the handler's thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造支付对象
                com.alipay.sdk.app.PayTask alipay = new com.alipay.sdk.app.PayTask(activity);
                // 调用支付接口
                String result = alipay.pay(orderInfo);
                Log.v("AliPayer", "\u5f97\u5230result");
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
                Log.v("AliPayer", "\u53d1\u9001result");
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void setPayCallback(PayCallback callback) {
        // Every callback call is null-checked, so results that arrive before a callback is set are
        // dropped without notice.
        this.callback = callback;
    }

    /** 帮助类接口 */
    public interface PayCallback {
        /** 订单成功 */
        public void onPaySuccess();

        public void onPayFailure();
    }

    /**
     * Results reach the callback only if execute calls handler.sendResult or handler.sendCancel.
     * execute runs on the thread that fetchOrder starts.
     */
    public interface PayTask {
        /** 自行获得订单后后填入OrderInfo */
        public void execute(PayHandler handler);
    }
}
