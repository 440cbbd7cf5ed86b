/*
 * Stand-in for the relocated Jackson ObjectReader that the host program hands in. It holds only
 * the member this library calls and hands the work on to jackson-databind's ObjectMapper.
 */
package obredor.shaded.com.fasterxml.jackson.databind;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ObjectReader {
    private final ObjectMapper objectMapper = new ObjectMapper();

    public <T> T readValue(final String content, final Class<T> valueType) throws IOException {
        return objectMapper.readValue(content, valueType);
    }
}
