/*
 * Base JSON body for web socket commands, read with unknown properties ignored; Lombok generates
 * accessors, equality and toString.
 */
package com.telvofen.mobspr.services.websocket.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.io.Serializable;

/**
 * Command Request Schema
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class CommandRequest implements Serializable {

    /**
     * Boxed, so an absent id stays null, while channel and tick default to zero.
     */
    protected Long id;
    protected long channel;
    protected long tick;
    protected String sequence;

    public CommandRequest() {

    }
}
