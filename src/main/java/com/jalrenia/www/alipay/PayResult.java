/*
 * Keeps only the resultStatus entry of the pay result map; other entries are dropped.
 */
package com.jalrenia.www.alipay;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回结果的解析
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            // A null map leaves the status null.
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    /**
     * 支付状态码，如 9000 成功、6001 用户取消、4000 失败
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
