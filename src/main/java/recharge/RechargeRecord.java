/*
 * Holds one recharge order as the server sends it. The boxed fields stay null when the reply
 * leaves them out. The setters take primitives, so a value set through them is never null.
 * product, userId and productName have getters only.
 */
package recharge;

import java.io.Serializable;

/**
 * 会员充值记录（QueryListOrderByOpenIdAndProductAndStatus 返回的一条订单）.
 */
public class RechargeRecord implements Serializable {
    private String orderId;
    private String product;
    private Long userId;
    private String title;
    private String productName;
    private String channel;
    private Double amount;
    private Integer payStatus;
    private Long payTime;
    private Long createTime;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getProduct() { return product; }
    public Long getUserId() { return userId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getProductName() { return productName; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public Double getAmount() { return amount; }
    /**
     * The double is boxed, so after this call getAmount returns a value, while a record read from
     * a reply may return null here.
     */
    public void setAmount(double amount) { this.amount = amount; }
    public Integer getPayStatus() { return payStatus; }
    public void setPayStatus(int payStatus) { this.payStatus = payStatus; }
    public Long getPayTime() { return payTime; }
    public void setPayTime(long payTime) { this.payTime = payTime; }
    public Long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
}
