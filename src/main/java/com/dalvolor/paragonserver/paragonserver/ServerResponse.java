/*
 * Plain holder for an answer's status code and body. Both fields are public and can be read
 * directly; statusCode is 0 and body is null until set.
 */
package com.dalvolor.paragonserver.paragonserver;

/**
 * Status code and body of an upload server answer.
 */
public class ServerResponse {
    public int statusCode;
    public String body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
