/*
 * Stand-in for the relocated Jackson ObjectWriter that the host program hands in. It holds only
 * the member this library calls and hands the work on to jackson-databind's ObjectMapper.
 */
package obredor.shaded.com.fasterxml.jackson.databind;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectWriter {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public String writeValueAsString(final Object value) throws JsonProcessingException {
        return objectMapper.writeValueAsString(value);
    }
}
