/*
 * Runs an order-books request and turns its Handler messages into OrderCallback calls. The
 * constructor binds a ResultHandler to the creating thread's looper, or to the main looper when
 * that thread has none, so callbacks run there. startRequest hands that handler to the
 * OrderRequest on a new thread. The reply messages 10 and 11 become onFailure and onSuccess.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.order;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 订单管理类，发起请求，统一获取结果，将处理结果发给UI
 */
public class OrderManager {

    private Context context;
    private OrderCallback callback;
    private OrderRequest request;
    private ResultHandler handler;

    public OrderManager(Context context, OrderRequest request) {
        this.context = context;
        this.request = request;
        // myLooper is null on threads that have no prepared looper, such as plain worker threads.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new ResultHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                handler = new ResultHandler(this, looper);
            } else {
                handler = null;
            }
        }
    }

    public void setCallback(OrderCallback callback) {
        this.callback = callback;
    }

    public void startRequest(final String id, final String orderId) {
        if (request != null) {
            // The request runs off the calling thread. With OrderApi it only enqueues a Volley
            // request, and replies still reach the looper chosen in the constructor.
            Thread thread = new Thread() {
                public void run() {
                    request.fetchOrderBooks(context, handler, id, orderId);
                }
            };
            thread.start();
        }
    }

    private class ResultHandler extends Handler {
        private OrderManager manager;

        public ResultHandler(OrderManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // The callback is read when each message arrives, so it must be set before the reply
            // comes. With no callback set the result is dropped, and any other code is ignored.
            switch (msg.what) {
                case 10: {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    break;
                }
                case 11: {
                    // Code 11 must carry a BaseResult in obj, such as the OrderResult built by
                    // OrderApi.fetchOrderBooks.
                    BaseResult result = (BaseResult) msg.obj;
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 订单请求接口
     */
    public interface OrderRequest {
        void fetchOrderBooks(Context context, Handler handler, String id, String bookOrderIds);
    }

    /**
     * 订单回调接口
     */
    public interface OrderCallback {

        void onSuccess(BaseResult result);

        void onFailure();
    }
}
