/*
 * Pulls the result status out of a semicolon-separated payment result string.
 */
package com.obdera.pay;

import android.text.TextUtils;

/**
 * 支付宝支付结果, 如 "resultStatus={9000};memo={...};result={...}"
 */
public class PayResult {

    /** 结果码, 9000为支付成功; 无此项时为null */
    public String resultStatus;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String item : rawResult.split(";")) {
            if (item.startsWith("resultStatus=")) {
                // For "resultStatus={9000};memo={}" this yields "9000". A later matching item
                // overwrites an earlier one.
                resultStatus = item.substring("resultStatus=".length())
                        .replace("{", "").replace("}", "");
            }
        }
    }
}
