package com.soldalor.pss_common_library;

/**
 * The outcome of WebService.Get: whether the request succeeded, and the body or the reason.
 */
public class GetResponse {
    public boolean Success = false;
    public String Response = "";
}
