/*
 * Response carrying a salt value, read from JSON with other properties ignored.
 */
package com.telvofen.mobspr.services.websocket.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Response Schema
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class WSSaltResponse {

    String salt;

    public WSSaltResponse() {

    }

}
