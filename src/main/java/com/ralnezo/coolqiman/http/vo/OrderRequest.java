/*
 * Carries the pay channel and strategy id for an order request; both are set in the constructor
 * and can later be replaced through the setters.
 */
package com.ralnezo.coolqiman.http.vo;

public class OrderRequest {

    /**
     * 支付渠道
     */
    private String payChannel;

    /**
     * 策略Id
     */
    private Long vipStrategyId;

    /**
     * Either argument may be null, since nothing here checks them.
     */
    public OrderRequest(String payChannel, Long vipStrategyId){
        this.payChannel = payChannel;
        this.vipStrategyId = vipStrategyId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public Long getVipStrategyId() {
        return vipStrategyId;
    }

    public void setVipStrategyId(Long vipStrategyId) {
        this.vipStrategyId = vipStrategyId;
    }
}
