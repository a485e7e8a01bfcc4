/*
 * Holds a token string nested under a data object, matching a response body that has a "data"
 * field.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.token;

public class GuestOrUserToken {

    public Data data;

    public GuestOrUserToken(Data data) {
        this.data = data;
    }

    public class Data {
        public String token;

        public Data(String token) {
            this.token = token;
        }
    }
}
