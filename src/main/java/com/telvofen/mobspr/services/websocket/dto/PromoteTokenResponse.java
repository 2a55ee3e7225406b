/*
 * Serializable response for token promotion, with outcome flags held as strings, not booleans.
 */
package com.telvofen.mobspr.services.websocket.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * Response Schema
 *
 */
@Data
public class PromoteTokenResponse implements Serializable {

    String succeeded;
    String token;
    String rejected;
    Long id;
}
