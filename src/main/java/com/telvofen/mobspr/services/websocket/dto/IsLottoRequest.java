/*
 * Request for the IsLotto channel, carrying caller identity and a signature.
 */
package com.telvofen.mobspr.services.websocket.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telvofen.mobspr.services.websocket.RGHashUtil;
import lombok.Data;

/**
 * Request Schema
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class IsLottoRequest {

	Long channel;
    Long id;
    String androidId;
    String remoteHost;
    String signed;

    public IsLottoRequest() {

    }

    /**
     * MD5 of id, androidId, key and channel joined as strings in that order; a null id or
     * androidId enters the input as the text "null".
     */
    public String sign( String key) throws Exception {
        return RGHashUtil.hash(RGHashUtil.DigestType.MD5,
                id + androidId + key+channel);
    }
}
