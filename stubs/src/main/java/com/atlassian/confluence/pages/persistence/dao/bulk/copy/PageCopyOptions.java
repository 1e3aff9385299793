// Stand-in for the Confluence host API: options of a deep page copy.
package com.atlassian.confluence.pages.persistence.dao.bulk.copy;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.persistence.dao.bulk.PageNameConflictResolver;
import com.atlassian.confluence.user.ConfluenceUser;

public class PageCopyOptions {
    private boolean copyAttachment;
    private boolean copyLabel;
    private boolean copyPermission;
    private PageNameConflictResolver nameConflictResolver;
    private PageContentTransformer pageContentTransformer;

    public interface PageContentTransformer {
        String transform(String content, Page originalPage, Page newPage);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isCopyAttachment() {
        return copyAttachment;
    }

    public boolean isCopyLabel() {
        return copyLabel;
    }

    public boolean isCopyPermission() {
        return copyPermission;
    }

    public PageNameConflictResolver getNameConflictResolver() {
        return nameConflictResolver;
    }

    public PageContentTransformer getPageContentTransformer() {
        return pageContentTransformer;
    }

    public static class Builder {
        private final PageCopyOptions options = new PageCopyOptions();

        public Builder withCopyAttachment(boolean value) {
            options.copyAttachment = value;
            return this;
        }

        public Builder withCopyLabel(boolean value) {
            options.copyLabel = value;
            return this;
        }

        public Builder withCopyPermission(boolean value) {
            options.copyPermission = value;
            return this;
        }

        /**
         * The flag is ignored in this stub, unlike Confluence, whose builder records whether
         * content properties are copied.
         */
        public Builder withContentProperty(boolean value) {
            return this;
        }

        public Builder withNameConflictResolver(PageNameConflictResolver resolver) {
            options.nameConflictResolver = resolver;
            return this;
        }

        public Builder withPageContentTranformer(PageContentTransformer transformer) {
            options.pageContentTransformer = transformer;
            return this;
        }

        /**
         * The progress meter is dropped in this stub; Confluence keeps it to report copy progress.
         */
        public Builder withProgressMeter(Object progressMeter) {
            return this;
        }

        /**
         * The user is dropped in this stub; Confluence keeps it on the built options.
         */
        public Builder withUser(ConfluenceUser user) {
            return this;
        }

        public PageCopyOptions build() {
            return options;
        }
    }
}
