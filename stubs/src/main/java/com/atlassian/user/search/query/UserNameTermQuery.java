// Stand-in for the Confluence host API: a user-name search term with its matching rule.
package com.atlassian.user.search.query;

public class UserNameTermQuery {
    private final String term;
    private final String matchingRule;

    public UserNameTermQuery(String term, String matchingRule) {
        this.term = term;
        this.matchingRule = matchingRule;
    }

    public String getTerm() {
        return term;
    }

    public String getMatchingRule() {
        return matchingRule;
    }
}
