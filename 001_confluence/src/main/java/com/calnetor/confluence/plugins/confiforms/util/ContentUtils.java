/*
 * Rewrites HTML and Confluence storage markup with jsoup so it can be shown outside its page.
 * Relative image sources, srcset entries and link targets gain a base URL, headers gain ids, image
 * attachments gain page references and tables gain default classes. Each public method parses its
 * own input and returns a newly serialized string, so the methods share no state and may be called
 * in any order.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class ContentUtils {
	/**
	 * This is an exact, case-sensitive text replacement, so "<br >" or "<BR>" pass through
	 * unchanged. Blank or null input gives an empty string.
	 */
	public static String fixStorageFormat(String storageContent) {
		if (StringUtils.isBlank(storageContent)) {
			return "";
		}
		String fixedContent = storageContent;
		fixedContent = StringUtils.replace(fixedContent, "<col>", "<col/>");
		fixedContent = StringUtils.replace(fixedContent, "<br>", "<br/>");
		return fixedContent;
	}
	
	public static String fixLinksAndImages(String renderedContent, String baseUrl) {
		Document jsoupDoc = Jsoup.parse(renderedContent);
		Elements imgs = jsoupDoc.getElementsByTag("img");
		for (Element img: imgs) {
			String src = img.attr("src");
			if (StringUtils.isNotBlank(src) && !src.startsWith("http") && !src.startsWith("data:")) {
				img.attr("src", baseUrl + src);
			}
			String srcset = img.attr("srcset");
			if (StringUtils.isNotBlank(srcset)) {
	        	// Blank entries are dropped and kept entries are joined with a bare comma, so
	        	// "/a.png 1x, /b.png 2x" becomes baseUrl + "/a.png 1x," + baseUrl + "/b.png 2x".
	        	String[] srcsets = srcset.split(",");
	        	StringBuilder newSrcsets = new StringBuilder();
	        	for(String src2 : srcsets) {
	        		if(StringUtils.isNotBlank(src2)) {
	        			if(newSrcsets.length() > 0) {
	        				newSrcsets.append(",");
	        			}
	        			// The prefix test runs on the trimmed entry, so an absolute entry after ", "
	        			// is kept as it is.
	        			src2 = src2.trim();
	        			if(src2.startsWith("http") || src2.startsWith("data:")) {
	        				newSrcsets.append(src2.trim());
	        			} else {
	        				newSrcsets.append(baseUrl).append(src2.trim());
	        			}
	        		}
	        	}
	        	img.attr("srcset", newSrcsets.toString());
	        }
		}
		
		Elements as = jsoupDoc.getElementsByTag("a");
		for (Element a: as) {
			String href = a.attr("href");
			if (StringUtils.isNotBlank(href)) {
				// mailto links keep their href and any target. Every other non-blank href has its
				// target overwritten with _top, absolute ones included.
				if (!href.startsWith("http") && !href.startsWith("mailto:")) {
					a.attr("href", baseUrl + href);
				}
				if (!href.startsWith("mailto:")) {
					a.attr("target", "_top");
				}
			}
		}
		return jsoupDoc.body().html();
	}

	private final static String[] headerTags = new String[]{"h1", "h2", "h3", "h4", "h5", "h6"};
	public static String fixHeaders(String renderedContent) {
		if (StringUtils.isNotBlank(renderedContent)) {
			try {
				Document jsoupDoc = Jsoup.parse(renderedContent);
				for (String headerTag:headerTags) {
					Elements headers = jsoupDoc.getElementsByTag(headerTag);
					for (Element header: headers) {
						String id = header.attr("id");
						if (StringUtils.isBlank(id) && StringUtils.isNotBlank(header.text())) {
							// The id is the header text with spaces removed and characters above
							// U+00FF dropped, then trimmed and lowercased, so "Über Uns 日本" gives
							// "überuns". Headers with the same text get the same id, and ids
							// already set are left alone.
							header.attr("id", StringUtils.replace(header.text(), " ", "").replaceAll("[^\\x00-\\xFF]", "").trim().toLowerCase());
						}
					}
				}
				return jsoupDoc.body().html();
			} catch (Throwable th) {
				ConfiLogger.logWarn("Could not complete parsing of a wysiwyg contents. ", th);
				return renderedContent;
			}
		} else {
			return "";
		}
	}




	public static String fixImageAttachmentMacro(String content, String pageTitle, String spaceKey) {
		// The XML parser keeps namespaced tags such as ac:image and adds no html or body wrapper,
		// so html() returns the document in its own shape.
		Document jsoupDoc = Jsoup.parse(content, "", Parser.xmlParser());
		Elements images = jsoupDoc.getElementsByTag("ac:image");
		for (Element image : images) {
			Elements attachments = image.getElementsByTag("ri:attachment");
			if (!attachments.isEmpty()) {
				for (Element attachment : attachments) {
					// Only the first ri:page under each attachment is filled in, and one is
					// appended if none exists. Attributes already present are kept, so only
					// missing ones take spaceKey and pageTitle.
					Elements pages = attachment.getElementsByTag("ri:page");
					Element page = null;
					if (pages.isEmpty()) {
						page = attachment.appendElement("ri:page");
					} else {
						page = pages.iterator().next();
					}
					if (page != null) {
						if (!page.hasAttr("ri:space-key")) {
							page.attr("ri:space-key", spaceKey);
						}

						if (!page.hasAttr("ri:content-title")) {
							page.attr("ri:content-title", pageTitle);
						}
					}
				}
			}
		}
		return jsoupDoc.html();
	}

	public static String fixPathsAndStyles(String renderedContent, boolean extractBody) {
		Document jsoupDoc = Jsoup.parse(renderedContent);
		Elements imgs = jsoupDoc.getElementsByTag("img");
		String baseUrl = GeneralUtils.getBaseUrl();
		for (Element img: imgs) {
			String src = img.attr("src");
			if (StringUtils.isNotBlank(src)) {
				// Unlike fixLinksAndImages, src and href are trimmed before the checks, so "
				// /x.png" is written back as baseUrl + "/x.png".
				src = src.trim();
				if (!src.startsWith("http") && !src.startsWith("data:")) {
					img.attr("src", baseUrl + src);
				}
			}
			String srcset = img.attr("srcset");
			if (StringUtils.isNotBlank(srcset)) {
	        	String[] srcsets = srcset.split(",");
	        	StringBuilder newSrcsets = new StringBuilder();
	        	for(String src2 : srcsets) {
	        		if(StringUtils.isNotBlank(src2)) {
	        			src2 = src2.trim();
	        			if(newSrcsets.length() > 0) {
	        				newSrcsets.append(",");
	        			}
	        			if (!src2.startsWith("http") && !src2.startsWith("data:")) {
	        				newSrcsets.append(baseUrl);
		                }
	        			newSrcsets.append(src2.trim());
	        		}
	        	}
	        	img.attr("srcset", newSrcsets.toString());
	        }
		}
		
		Elements as = jsoupDoc.getElementsByTag("a");
		for (Element a: as) {
			String href = a.attr("href");
			if (StringUtils.isNotBlank(href)) {
				href = href.trim();
				if (!href.startsWith("http") && !href.startsWith("mailto:") && !href.contains("://")) {
					a.attr("href", baseUrl + href);
				}
				if (!href.startsWith("mailto:") && !a.hasAttr("target")) {
					a.attr("target", "_blank");
				}
			}
		}
		// apply the default Confluence table styles where no class is set
		fixElementClass(jsoupDoc, "table", "confluenceTable"); 
		fixElementClass(jsoupDoc, "tr", "confluenceTr");
		fixElementClass(jsoupDoc, "td", "confluenceTd");
		fixElementClass(jsoupDoc, "th", "confluenceTh");
		// With extractBody the inner HTML of body is returned; otherwise the whole html document
		// is returned, head included.
		if (extractBody) {
			return jsoupDoc.getElementsByTag("body").html();
		} else {
			return jsoupDoc.toString();
		}
	}
	
	/**
	 * Only elements with a blank class get the default, so a table with class="wrapped" keeps it
	 * and does not gain confluenceTable.
	 */
	private static void fixElementClass(Document jsoupDoc, String name, String className) {
		for(Element e: jsoupDoc.getElementsByTag(name)) {
			String c = e.attr("class");
			if (StringUtils.isBlank(c)) {
				e.attr("class", className);
			}
		}
	}
}
