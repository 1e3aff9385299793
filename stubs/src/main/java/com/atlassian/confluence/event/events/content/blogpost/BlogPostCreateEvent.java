// Stand-in for the Confluence host API: a blog post was created.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent extends ConfluenceEvent {
    /**
     * blogPost is dropped; Confluence exposes it.
     */
    public BlogPostCreateEvent(Object source, BlogPost blogPost) {
        super(source);
    }
}
