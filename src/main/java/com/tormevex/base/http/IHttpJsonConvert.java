package com.tormevex.base.http;

/**
 * Turns the response body of a request into the object handed to the listener.
 */
public interface IHttpJsonConvert {
    Object convert(String json);
}
