// Stand-in for the Confluence host API: a blog post of a space.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
    public String getType() {
        return "blogpost";
    }
}
