/*
 * Opening web socket request that adds device id and token to the base command fields; equals and
 * hashCode also cover the inherited fields.
 */
package com.telvofen.mobspr.services.websocket.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

/**
 * Request Schema
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebSocketInitRequest extends CommandRequest implements Serializable {

    String androidId;
    String token;

    public WebSocketInitRequest() {

    }

}
