/*
 * Holds the contract for looking up an external order, whose result reaches the caller through a
 * Handler.
 */
package com.obdera.pay;

import android.content.Context;
import android.os.Handler;

/**
 * 支付查询接口
 */
public class PayQuery {

    /** 查询外部订单, 结果发给handler */
    public interface ExternalOrderBooksRequest {
        public void queryExternalOrder(Context context, Handler handler, String sid,
                                       String externalOrderId);
    }
}
