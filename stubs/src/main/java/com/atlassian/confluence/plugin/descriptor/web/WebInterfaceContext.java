// Stand-in for the Confluence host API: the context a web item condition is checked in.
package com.atlassian.confluence.plugin.descriptor.web;

public class WebInterfaceContext {
}
