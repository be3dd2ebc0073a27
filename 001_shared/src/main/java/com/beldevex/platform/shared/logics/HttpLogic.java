package com.beldevex.platform.shared.logics;

import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.enums.AuthMethod;

/**
 * This is the interface for http logics.
 * HttpLogic classes are to be used by Actions classes.
 */
public interface HttpLogic {
    /**
     * Sets the domain for authenticated access.
     *
     * @param domain Domain
     */
    void setDomain(String domain);

    /**
     * Sets the password for authenticated access.
     *
     * @param password password
     */
    void setPassword(Password password);

    /**
     * Sets the user name for authenticated access.
     *
     * @param userName username
     */
    void setUserName(String userName);

    /**
     * Sets the realm to be used for the authentication.
     *
     * @param realm realm
     */
    void setRealm(String realm);

    /**
     * Sets whether to use preemptive authentication.
     *
     * @param usePreemptiveAuthentication Whether to use preemptive authentication
     */
    void setUsePreemptiveAuthentication(boolean usePreemptiveAuthentication);

    /**
     * Sets the authentication method to use.
     *
     * @param authMethod authentication method to use
     */
    void setAuthMethod(AuthMethod authMethod);

    /**
     * Sets the HTTP connection timeout.
     *
     * @param connectionTimeout Timeout
     */
    void setConnectionTimeout(Integer connectionTimeout);

    /**
     * Sets the HTTP read timeout.
     *
     * @param readTimeout Timeout
     */
    void setReadTimeout(Integer readTimeout);

    /**
     * Status code the response is checked against.
     */
    void setExpectedCode(int expectedCode);

    /**
     * This is the interface for http execution result.
     */
    interface Output {
        /**
         * Overall success or failure of the execution.
         */
        ActionResult getLogicResult();

        /**
         * The HTTP status code actually returned.
         */
        int getActualCode();
    }
}
