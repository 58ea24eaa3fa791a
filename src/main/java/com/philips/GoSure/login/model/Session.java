/*
 * Holds a session's Credentials, whose only value is a token string. Both classes expose getters
 * only, and Credentials is Serializable.
 */
package com.philips.GoSure.login.model;

import java.io.Serializable;

/**
 * 定义Sessoin对象
 */
public class Session {

    private Credentials credentials;

    public Credentials getCredentials() {
        return credentials;
    }

    public static class Credentials implements Serializable {
        /**
         * 票据信息
         */
        private String token;

        public String getToken() {
            return token;
        }
    }
}
