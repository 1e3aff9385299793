// Stand-in for the Confluence host API: the base Velocity context for macro templates.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /**
     * Empty in this stub; the host's context comes filled with its standard helper objects.
     */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
