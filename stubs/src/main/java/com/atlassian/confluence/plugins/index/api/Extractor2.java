// Stand-in for the Confluence host API: adds fields and text of a searchable object to the index.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}
