/*
 * Stand-in for the platform SDK's result callback (the platform's sign-in and billing SDK is not
 * served by any registry). Written from GameActivity's use of it.
 */
package com.rebate.agent.aidl;

public interface SdkCallBack {
    void initback(String status);

    void loginback(String sessionId, String accountId, String status, String callBackData);

    void payback(String desc, String status, String sum, String chargeType, String cpOrderId, String callBackData);

    void queryback(String status, String sum, String chargeType, String callBackData);
}
