package com.calnetor.confluence.plugins.confiforms.service;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adds or replaces a single revision paragraph in page storage format. The first existing
 * cf_revTag or cf_revTag_invisible paragraph is rewritten in place.
 */
public class ApplyRevisionHelper {
    private String storageFormat;

    public ApplyRevisionHelper(String storageFormat) {
        this.storageFormat = storageFormat;
    }

    public String applyRevision(Date date, String formattingPattern, int pageVersion, boolean invisible)
    {
        String contents = storageFormat;
        if (contents == null) contents = "";

        // Let's format time tag
        String timestampTag = "<p class=\"" + ("cf_revTag" + (invisible ? "_invisible" : "")) + "\">Rev: " + new SimpleDateFormat(formattingPattern).format(date) + " (Version: " + pageVersion + ")</p>";

        // check if the content is withing layout
        boolean isWithLayout = contents.startsWith("<ac:layout>") && contents.endsWith("</ac:layout>");

        // Now we want to detect if we have <p class="cf_revTag">. If yes, then we replace it, otherwise add one.
        boolean replaceRevision = contents.contains("<p class=\"cf_revTag\">") || contents.contains("<p class=\"cf_revTag_invisible\">");

        // append the tag, or replace the existing one
        if (!replaceRevision)
        {
            // Content counts as layout only if it both starts and ends with the layout tags.
            // Anything appended after </ac:layout> would fall outside the layout, so the tag gets
            // its own single section inside it.
            if (isWithLayout)
            {
                // we need to FORCE to have:
                // <ac:layout-section ac:type=\"single\"><ac:layout-cell>" + html + "</ac:layout-cell></ac:layout-section>
                contents = contents.substring(0, contents.length() - "</ac:layout>".length()) + "<ac:layout-section ac:type=\"single\"><ac:layout-cell>" + timestampTag + "</ac:layout-cell></ac:layout-section></ac:layout>";
            }
            else
                contents += timestampTag;
        }
        else
        {
            // Now we need to find a specified section
            int pos = contents.indexOf("<p class=\"cf_revTag\">");
            // The visible tag is searched first, so if both kinds exist only the visible one is
            // replaced.
            if (pos == -1)
                pos = contents.indexOf("<p class=\"cf_revTag_invisible\">");

            int posEnd = contents.indexOf("</p>", pos);
            if (pos == -1 || posEnd == -1)
                throw new IllegalArgumentException("Could not replace revision timestamp due to incorrect storage format found.");
            // OK, so we replace inside
            contents = contents.substring(0, pos) + timestampTag + contents.substring(posEnd + "</p>".length());
        }
        return contents;
    }
}
