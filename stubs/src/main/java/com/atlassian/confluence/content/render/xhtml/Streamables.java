// Stand-in for the Confluence host API: helpers to build and read Streamable content.
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

public final class Streamables {
    private Streamables() {
    }

    public static Streamable from(String text) {
        return writer -> {
            if (text != null) {
                writer.write(text);
            }
        };
    }

    public static Streamable empty() {
        return writer -> { };
    }

    public static Streamable combine(Streamable first, Streamable second) {
        return writer -> {
            first.writeTo(writer);
            second.writeTo(writer);
        };
    }

    public static String writeToString(Streamable streamable) {
        StringWriter writer = new StringWriter();
        try {
            streamable.writeTo(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }
}
