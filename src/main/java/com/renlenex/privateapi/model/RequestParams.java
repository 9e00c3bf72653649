package com.renlenex.privateapi.model;

/**
 * Parameters a request task is loaded with.
 */
public class RequestParams {
}
