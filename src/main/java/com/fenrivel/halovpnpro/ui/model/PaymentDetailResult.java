/*
 * Serializable purchase record; the three time fields are boxed Long values that may be null,
 * unlike the primitive purchaseType.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;

public class PaymentDetailResult implements Serializable {
    public String orderId; //订单的id
    public String productId;//商品的id
    public int purchaseType;//购买的类型
    public String countryCode;//国家的代码
    public boolean autoRenewing;//是否是自动续订
    public Long startTimeMillis;//订单的开始时间
    public Long expiryTimeMillis;//订单的过期时间
    public Long userCancellationTimeMillis;//用户取消时间
}
