// Stand-in for the Confluence host API: download gatekeeper (no member is called).
package com.atlassian.confluence.security;

public class GateKeeper {
}
