// Stand-in for the Confluence host API: HTTP methods named in @PermittedMethods.
package com.atlassian.xwork;

/**
 * Only GET and POST here; the host's enum names more methods.
 */
public enum HttpMethod { GET, POST }
