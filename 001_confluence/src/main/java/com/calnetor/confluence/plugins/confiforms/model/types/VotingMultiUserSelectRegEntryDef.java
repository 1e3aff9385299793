/*
 * Turns a multi-user field into a vote tally. The stored value lists the voters, the number of
 * stored rows is the displayed total, and the current user's presence decides which button is
 * visible. Rows come from MultiValueHolder.fromStorage, and each row's value may hold several
 * comma-separated usernames, which export and the has-voted check split apart. The read-only view
 * needs an authenticated user on the request thread and renders nothing for anonymous viewers.
 * toMultiUserSelect converts back to a plain multi-user field with the same configuration and
 * storage manager.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VotingMultiUserSelectRegEntryDef extends MultiUserSelectRegEntryDef
{

    /**
     * Optional captions. When a caption is empty, the cancel button falls back to Remove vote and
     * the vote button falls back to the field title.
     */
    private String voteCaptionText;
    private String cancelCaptionText;
    /**
     * When set, the count span is still written but left empty, so its id remains in the page.
     */
    private boolean hideVotesCount = false;

    public VotingMultiUserSelectRegEntryDef(String name,
                                            String title,
                                            String description,
                                            String placeholder,
                                            boolean required,
                                            String css,
                                            String validation,
                                            String validationMessage,
                                            boolean strictValidation,
                                            Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setVoteCaptionText(String voteCaptionText)
    {
        this.voteCaptionText = voteCaptionText;
    }

    public void setCancelCaptionText(String cancelCaptionText)
    {
        this.cancelCaptionText = cancelCaptionText;
    }

    @Override
    public String getValueForExport(String value)
    {
        StringBuilder sb = new StringBuilder();
        // Each stored row may itself hold a comma-separated list, and names are escaped before
        // splitting. For example, rows holding a,b and c export as a b c.
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, true);
        for (MultiValueRow val : vals)
        {
            String usernames = GeneralUtils.escapeXml(val.getValue(), false);
            if (StringUtils.isNotBlank(usernames))
            {
                String[] usernamesArray = usernames.split(",");
                for (String anUsernamesArray : usernamesArray)
                {
                    if (sb.length() > 0)
                    {
                        sb.append(" ");
                    }
                    sb.append(anUsernamesArray);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        // Anonymous viewers get no count and no buttons, since the vote state is decided by
        // comparing a username against the stored voters.
        String currentUser = AuthenticatedUserThreadLocal.getUsername();
        if (StringUtils.isBlank(currentUser))
        {
            return "";
        }

        // The total is the number of stored rows, not the number of comma-separated names inside
        // them.
        int countVotes = countUsers(value);
        StringBuilder sb = new StringBuilder();
        sb.append("<span id=\"i_votesCountHolder_").append(name).append("\">").append(hideVotesCount ? "" : countVotes).append("</span>");
        sb.append(" ");
        // isReadOnly is overridden to return false in this class, so both buttons are written
        // unless a subclass changes it.
        if (!isReadOnly())
        {
            // Both buttons are emitted with one hidden, so the page holds markup for both states.
            // For example, when the viewer is already a voter, the cancel button gets the aui
            // classes and the vote button is set to display:none.
            boolean voted = StringUtils.isNotBlank(value) && hasVoted(value);
            sb.append("<button ")
              .append(voted ? "class=\"aui-button confiforms-cancel-vote\"" : " style=\"display:none\"")
              .append(" type=\"button\" name=\"").append(name).append("\" id=\"i_").append(name).append("_btn\">")
              .append(GeneralUtils.escapeXml(StringUtils.isEmpty(cancelCaptionText) ? "Remove vote" : cancelCaptionText, false))
              .append("</button>");

            sb.append("<button ")
              .append(voted ? "style=\"display:none\"" : "class=\"aui-button aui-button-primary confiforms-quick-vote\"")
              .append(" type=\"button\" name=\"").append(name).append("\" id=\"i_").append(name).append("_btn\">")
              .append(GeneralUtils.escapeXml(StringUtils.isEmpty(voteCaptionText) ? title : voteCaptionText, false))
              .append("</button>");
        }
        return sb.toString();
    }

    public int countUsers(String value)
    {
        return Arrays.asList(MultiValueHolder.fromStorage(value, true)).size();
    }


    @Override
    public boolean isRequired()
    {
        // Voting is never mandatory, so an entry can be saved without a vote.
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    protected String asHtml(String value)
    {
        // The edit form shows only the current count, not an input.
        return "<span class=\"cf_votings\" id=\"i_votescount_" + name + "\">" + countUsers(value) + "</span>";
    }

    private boolean hasVoted(String value)
    {
        String currentUser = AuthenticatedUserThreadLocal.getUsername();
        if (StringUtils.isNotBlank(currentUser) && StringUtils.isNotBlank(value))
        {
            List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, true));
            for (MultiValueRow val : vals)
            {
                // Stored names are XML-escaped before comparison, so the current username is
                // matched against their escaped form.
                String usernames = GeneralUtils.escapeXml(val.getValue());
                if (StringUtils.isNotBlank(usernames))
                {
                    String[] usernamesArray = usernames.split(",");
                    for (String uname : usernamesArray)
                    {
                        if (currentUser.equals(uname))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String getType()
    {
        return "voting";
    }

    @Override
    public boolean isFilterable()
    {
        return true;
    }

    /**
     * Copies the configuration and the storage manager, so the converted field can still look up
     * users.
     */
    public MultiUserSelectRegEntryDef toMultiUserSelect()
    {
        MultiUserSelectRegEntryDef multiUserSelectRegEntryDef = new MultiUserSelectRegEntryDef(name, title, description, placeholder,
                required, css, validation, validationMessage, strictValidation, restrictions);
        multiUserSelectRegEntryDef.storageManager = storageManager;
        return multiUserSelectRegEntryDef;
    }

    @Override
    public String getTitleHtml()
    {
        // empty, so the title is not displayed as a label in the view;
        // the button's caption is used instead
        return "";
    }

    public void setHideVotesCount(boolean hideVotesCount)
    {
        this.hideVotesCount = hideVotesCount;
    }
}
