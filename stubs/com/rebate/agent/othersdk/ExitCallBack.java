/*
 * Stand-in for the platform SDK's exit-box callback (the platform's sign-in and billing SDK is not
 * served by any registry). Written from GameActivity's use of it.
 */
package com.rebate.agent.othersdk;

public interface ExitCallBack {
    void callback(boolean data);
}
