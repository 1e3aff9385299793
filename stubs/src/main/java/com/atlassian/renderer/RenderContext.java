// Stand-in for the Confluence host API: context of the wiki-markup renderer.
package com.atlassian.renderer;

public class RenderContext {
}
