/*
 * Response for the IsLotto channel that holds one message text.
 */
package com.telvofen.mobspr.services.websocket.dto;

import lombok.Data;

@Data
public class IsLottoResponse {

    String message;

    public IsLottoResponse(){

    }

}
