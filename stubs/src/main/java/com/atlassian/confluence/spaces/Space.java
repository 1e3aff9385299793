// Stand-in for the Confluence host API: a space (key, name, home page); every space here is a current global one.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

public class Space {
    private final String key;
    private String name;
    private Page homePage;

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }

    public SpaceType getSpaceType() {
        return SpaceType.GLOBAL;
    }

    public SpaceStatus getSpaceStatus() {
        return SpaceStatus.CURRENT;
    }
}
