/*
 * Checks that the static replace methods of StaticJsonReplaceHelperDecider answer as the
 * JsonReplaceHelperDecider bean of a running Spring context does. The test registers
 * StaticBeanConfiguration next to its own decider and makes the static calls while the context is
 * open.
 */
package com.ixnolin.tools.mask.starter.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnolin.tools.mask.starter.configuration.StaticBeanConfiguration;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class StaticJsonReplaceHelperDeciderTest {

    @Configuration
    static class Masking {
        @Bean
        JsonReplaceHelperDecider decider() {
            return new JsonReplaceHelperDecider() {
                public String replace(String json) {
                    // Masks a pan value only when it is all digits; the other fields pass through
                    // unchanged.
                    return json.replaceAll("\"pan\":\"\\d+\"", "\"pan\":\"***\"");
                }

                public String replace(String fieldName, String fieldValue) {
                    return "pan".equals(fieldName) ? "***" : fieldValue;
                }
            };
        }
    }

    @Test
    void staticCallsGoThroughTheContextsDecider() {
        // The calls sit inside try-with-resources, so the context is open while they run and is
        // closed afterwards.
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(StaticBeanConfiguration.class, Masking.class)) {
            assertEquals("{\"pan\":\"***\",\"n\":1}", StaticJsonReplaceHelperDecider.replace("{\"pan\":\"4111\",\"n\":1}"));
            assertEquals("***", StaticJsonReplaceHelperDecider.replace("pan", "4111"));
            assertEquals("Ann", StaticJsonReplaceHelperDecider.replace("name", "Ann"));
        }
    }
}
