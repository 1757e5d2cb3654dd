package net.garvolor.y9.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * JSON of the platform's messages. Property names follow the bean names as written (CAID, IDNum);
 * properties that a class lacks are ignored.
 */
public class Y9JacksonUtil {

    private static final ObjectMapper MAPPER = JsonMapper.builder().enable(MapperFeature.USE_STD_BEAN_NAMING)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();

    public static String writeValueAsString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T readValue(String json, Class<T> type) throws JsonProcessingException {
        return MAPPER.readValue(json, type);
    }
}
