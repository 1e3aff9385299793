// Stand-in for the Confluence host API: how a wiki-markup macro body is rendered.
package com.atlassian.renderer.v2;

public enum RenderMode { ALL, INLINE }
