/*
 * Maps the registration reply: a status code, an error text and, inside data, the assigned user
 * id.
 */
package com.draririo.analytics.bean;

public class RegisterResponse {

    /**
     * {
     * "data": {
     * "user_id": 300
     * },
     * "code": 0,
     * "error": ""
     * }
     */
    public int code;
    public String error;
    public Data data;

    public static class Data {
        public long user_id;
    }
}
