// Stand-in for the Confluence host API: in-memory comments on pages.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class CommentManager {
    private final List<Comment> comments = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    public Comment addCommentToObject(AbstractPage content, Comment parent, String body) {
        Comment comment = new Comment();
        comment.setId(ids.incrementAndGet());
        comment.setContainer(content);
        comment.setParent(parent);
        comment.setBodyAsString(body);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        comment.setCreatorName(user == null ? null : user.getName());
        comment.setCreationDate(new Date());
        comments.add(comment);
        return comment;
    }
}
