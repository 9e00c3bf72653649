package com.renlenex.privateapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * What every answer of the app's server holds: its status ("success" or "error") and, for an
 * error, a message and a reason.
 */
public class BaseResponse {
    @SerializedName("status")
    public String status;
    @SerializedName("message")
    public String message;
    @SerializedName("reason")
    public String reason;
}
