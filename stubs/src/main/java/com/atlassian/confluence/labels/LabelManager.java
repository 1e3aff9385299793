// Stand-in for the Confluence host API: labels on content, per space and per user, in memory.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Labels and the set of labelled content live only in this object's memory, unlike Confluence,
 * which stores labels and their links to content.
 */
public class LabelManager {
    private final Map<String, Label> labels = new ConcurrentHashMap<>();
    private final Set<ContentEntityObject> labelled = ConcurrentHashMap.newKeySet();

    public void addLabel(ContentEntityObject content, Label label) {
        labels.putIfAbsent(label.getName(), label);
        content.addLabel(label);
        labelled.add(content);
    }

    public Label getLabel(String name) {
        return labels.get(name);
    }

    public void removeLabel(ContentEntityObject content, Label label) {
        content.removeLabel(label);
    }

    public List<Label> getLabelsInSpace(String spaceKey) {
        Set<Label> result = new LinkedHashSet<>();
        for (ContentEntityObject content : labelled) {
            ContentEntityObject owner = content instanceof Attachment ? ((Attachment) content).getContainer() : content;
            if (owner instanceof AbstractPage && Objects.equals(((AbstractPage) owner).getSpaceKey(), spaceKey)) {
                result.addAll(content.getLabels());
            }
        }
        return new ArrayList<>(result);
    }

    public List<Label> getUsersLabels(String username) {
        Set<Label> result = new LinkedHashSet<>();
        for (ContentEntityObject content : labelled) {
            for (Label label : content.getLabels()) {
                if (username != null && username.equals(label.getOwner())) {
                    result.add(label);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
