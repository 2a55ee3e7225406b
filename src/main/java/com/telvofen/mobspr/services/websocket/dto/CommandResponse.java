/*
 * Response body for a web socket command, with unknown properties ignored. The JSON "ret" member
 * can be an object, an array or a scalar; setJsonRaw captures it as raw JSON text in the String
 * field instead of binding it to a typed structure.
 */
package com.telvofen.mobspr.services.websocket.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Command Response Schema
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class CommandResponse {

    long id;
    long channel;
    String sequence;
    String ret;
    String salt;
    Boolean rejected = false;

    public CommandResponse() {

    }

    /**
     * Stores the raw JSON of the "ret" node as a string.
     */
    @JsonProperty("ret")
    public void setJsonRaw(JsonNode node) throws IOException {
        StringWriter jw = new StringWriter();
        ObjectMapper om = new ObjectMapper();
        // The factory is bound to the mapper so the generator has a codec, which writeTree
        // requires to serialize a JsonNode.
        JsonFactory jf = new JsonFactory(om);
        JsonGenerator jg = jf.createGenerator(jw);
        jg.writeTree(node);
        setRet(jw.toString());
    }

}
