// Stand-in for the Confluence host API: search indexing; keeps what the plug-in's extractors add for each content (the page text is read from the page store).
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfluenceIndexer {
    private final List<Extractor2> extractors = new CopyOnWriteArrayList<>();
    private final Map<Long, String> extracted = new ConcurrentHashMap<>();

    public void addExtractor(Extractor2 extractor) {
        extractors.add(extractor);
    }

    public void index(Page page) {
        reIndex(page);
    }

    public void reIndex(ContentEntityObject content) {
        StringBuilder text = new StringBuilder();
        for (Extractor2 extractor : extractors) {
            text.append(' ').append(extractor.extractText(content));
            for (FieldDescriptor field : extractor.extractFields(content)) {
                text.append(' ').append(field.getValue());
            }
        }
        extracted.put(content.getId(), text.toString());
    }

    /** What the extractors gave for the content when it was last indexed. */
    public String getExtractedText(long contentId) {
        return extracted.getOrDefault(contentId, "");
    }
}
