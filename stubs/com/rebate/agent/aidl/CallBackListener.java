/*
 * Stand-in for the platform SDK's launch callback (the platform's sign-in and billing SDK is not
 * served by any registry). Written from GameActivity's use of it.
 */
package com.rebate.agent.aidl;

public interface CallBackListener {
    void callback(int status, boolean hasExitBox);
}
