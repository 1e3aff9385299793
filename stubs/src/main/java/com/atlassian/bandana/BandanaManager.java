// Stand-in for the Confluence host API: (context, key) -> value store in memory.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BandanaManager {
    /**
     * Held in memory only, unlike Confluence, which keeps them in its database.
     */
    private final Map<List<Object>, Object> values = new ConcurrentHashMap<>();

    public Object getValue(ConfluenceBandanaContext context, String key) {
        return values.get(Arrays.asList(context, key));
    }

    public void setValue(ConfluenceBandanaContext context, String key, Object value) {
        if (value == null) {
            values.remove(Arrays.asList(context, key));
        } else {
            values.put(Arrays.asList(context, key), value);
        }
    }
}
