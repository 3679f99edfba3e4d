package info.magnolia.map2bean;

import info.magnolia.transformer.TransformationResult;
import info.magnolia.transformer.TransformationResult.Problem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

/**
 * Builds a bean from a map of strings, lists and nested maps. Problems are collected in the result
 * rather than thrown: unknown properties are skipped, and a map that cannot be converted gives a
 * null value.
 */
public class Map2BeanTransformer {

    public <T> TransformationResult<T> transform(Map<String, Object> map, Class<T> type) {
        List<Problem> problems = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper().addHandler(new DeserializationProblemHandler() {
            @Override
            public boolean handleUnknownProperty(DeserializationContext context, JsonParser parser, JsonDeserializer<?> deserializer,
                                                 Object beanOrClass, String propertyName) throws IOException {
                problems.add(new Problem(String.format("Unknown property: %s of %s", propertyName, type.getName()), null));
                parser.skipChildren();
                return true;
            }
        });
        try {
            return new TransformationResult<>(mapper.convertValue(map, type), problems);
        } catch (IllegalArgumentException e) {
            problems.add(new Problem(String.format("Cannot build %s from %s", type.getName(), map), e));
            return new TransformationResult<>(null, problems);
        }
    }
}
