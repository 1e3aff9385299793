// Stand-in for the Confluence host API: comments on pages (made for the caller; this host shows none).
package com.atlassian.confluence.pages;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class CommentManager {
    private final AtomicLong ids = new AtomicLong();

    /**
     * The comment is never stored and parent is ignored, unlike Confluence.
     */
    public Comment addCommentToObject(AbstractPage content, Comment parent, String body) {
        Comment comment = new Comment();
        comment.setId(ids.incrementAndGet());
        comment.setContainer(content);
        comment.setBodyAsString(body);
        comment.setCreationDate(new Date());
        return comment;
    }
}
