/*
 * Holds the contract for external payment orders. Implementers create an order and query its
 * status, delivering outcomes through the given Handler rather than as return values.
 */
package com.obdera.pay;

import android.content.Context;
import android.os.Handler;

/**
 * 支付订单接口
 */
public class PayOrder {

    /** 外部订单: 创建订单、查询订单状态, 结果发给handler */
    public interface ExternalOrderRequest {
        public void createOrder(Context context, Handler handler, String sid, String orderId,
                                String totalMoney);

        public void checkOrderStatus(Context context, Handler handler, String externalOrderId);
    }
}
