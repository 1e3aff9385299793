package com.calnetor.confluence.plugins.confiforms.util;

import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

import java.util.ArrayList;
import java.util.List;

public class HtmlParser {

    /**
     * Every tag with the given name, nested ones included, in document order. The parser's default
     * node factory gives the specific tag classes (a "tr" is a TableRow).
     */
    public static List<TagNode> extractRawNodesByName(String html, String tagName) throws ParserException {
        NodeList nodes = Parser.createParser(html, "UTF-8").extractAllNodesThatMatch(new TagNameFilter(tagName));
        List<TagNode> result = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            // TagNameFilter accepts only tags, and the default node factory builds them as TagNode
            // subclasses, so this cast holds.
            result.add((TagNode) nodes.elementAt(i));
        }
        return result;
    }
}
