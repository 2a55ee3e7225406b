/*
 * Request body that reports a purchase to the backend; Lombok generates accessors and
 * constructors, and unknown JSON properties are ignored.
 */
package com.telvofen.mobspr.payments.inapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class InAppPaymentRequestDto {
    /**
     * Digest that handlePurchase builds from the user id, the upper-cased product and the purchase
     * token.
     */
    String productToken;
    Long userId;
    String productName;
    String purchaseToken;

}
