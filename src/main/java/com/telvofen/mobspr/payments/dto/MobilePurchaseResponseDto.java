/*
 * Jackson-bound answer to a purchase credit: a success flag and a message. Lombok supplies the
 * accessors and both constructors, and unknown JSON fields are skipped.
 */
package com.telvofen.mobspr.payments.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobilePurchaseResponseDto {
    Boolean succeded;
    String message;

}
