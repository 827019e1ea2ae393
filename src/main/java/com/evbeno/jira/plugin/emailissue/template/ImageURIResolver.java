/*
 * Rewrites and inspects the image references in HTML email bodies and turns each image link into a
 * javax.activation DataSource. The constructor fixes two prefixes from the base URL, and the rest
 * of the class uses them to make relative src values absolute and to download images.
 * resolveMissingAttachments finds the issue attachments that img and anchor tags point at.
 * resolveImageLinks lists src values, and resolveToDataSource tries an ordered chain of converters
 * (data URLs, an upload store, attachment files, avatars, servlet icons) until one yields a
 * source. Apart from those two prefixes and the platform managers fetched at construction, methods
 * share no mutable state.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarTagger;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.web.ServletContextProvider;
import com.evbeno.jira.plugin.emailissue.attachment.AttachmentContentProvider;
import com.evbeno.jira.plugin.emailissue.mail.ByteArrayDataSource;
import com.evbeno.jira.plugin.emailissue.mail.DelegatingDataSource;
import com.evbeno.jira.plugin.emailissue.mail.FileDataSourceWithName;
import com.evbeno.jira.plugin.emailissue.util.Downloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImageURIResolver {
    /**
     * An instance logger, so each resolver holds its own reference; the messages are the same for
     * every instance.
     */
    private Logger logger = Logger.getLogger(ImageURIResolver.class);
    /**
     * The base URL without its trailing slash. IconsConverter strips it from absolute icon links
     * to get a context-relative resource path.
     */
    private String baseUrl;
    /**
     * The base URL with its last path segment removed. It is the prefix put in front of relative
     * src values and relative download links, and it is "" when the constructor got null.
     */
    private String modifiedBaseUrl;
    /**
     * Matches a whole img tag that has a src attribute. The lazy trailing group is empty, so
     * group() is just the tag text up to its first '>'.
     */
    private static final Pattern imgtag = Pattern.compile("<img\\b[^>]*src=\"[^>]*>(.*?)");
    /**
     * Matches an anchor tag whose attributes contain the attachment path, so only attachment links
     * reach the href check in resolveMissingAttachments.
     */
    private static final Pattern atag = Pattern.compile("<a\\b[^>]*href=\"[^>]*/secure/attachment/[^>]*>(.*?)");
    /**
     * Splits an img tag into six groups. Group 3 is the raw src value between the quotes, which is
     * what resolveImageLinks collects.
     */
    private static final Pattern groupedImgtag = Pattern.compile("(<img\\b[^>]*)(src=\")([^\"]*)(\")(.*?)(>)");
    /**
     * Greedy up to the last quote before a '>', so the match can run past the URL into later
     * attributes. Callers only rely on its first five characters being src=" .
     */
    private static final Pattern src = Pattern.compile("src=\"[^>]*\"");
    private static final Pattern href = Pattern.compile("href=\"[^>]*\"");

    /**
     * Group 1 is the icon folder and group 2 the file name. IconsConverter only tests whether it
     * matches.
     */
    public static final Pattern iconsURLPattern = Pattern.compile(".*/images/icons/(.*)/(.*)");
    public static final Pattern mailIconsURLPattern = Pattern.compile(".*/images/mail/.*");

    public static final String avatarURL = "/secure/useravatar";
    /**
     * Group 1 captures the numeric avatar id from a useravatar query string, for example
     * avatarId=10040 gives "10040".
     */
    public static final Pattern avatarURLPattern = Pattern.compile("" + avatarURL + "\\?.*avatarId=([0-9]+)");
    /**
     * Same id capture for the viewavatar servlet URL, used by ViewAvatarConverter.
     */
    public static final Pattern viewAvatarURLPattern = Pattern.compile("/secure/viewavatar\\?.*avatarId=([0-9]+).*");

    public static final String attachment = "/secure/attachment/";
    /**
     * Used with replaceAll(..., "$3") to pull the id out of a src attribute. The greedy first
     * group backtracks to the last attachment path, so group 3 is the digits right after it. If
     * the whole string does not match, replaceAll returns it unchanged and the later parseLong
     * throws NumberFormatException.
     */
    private static final String attachmentIdPattern = "(src=\".*)("+attachment+")([0-9]{1,})(.*)";
    /**
     * The href counterpart of attachmentIdPattern, used for anchor tags.
     */
    private static final String attachmentIdInHrefPattern = "(href=\".*)("+attachment+")([0-9]{1,})(.*)";
    public static final String thumbnail = "/secure/thumbnail/";
    /**
     * For a thumbnail src such as src="/jira/secure/thumbnail/10200/_thumb_10200.png", group 3 is
     * "10200". The pattern only matches when the id is followed by a "/_thumb" segment.
     */
    private static final String thumbnailIdPattern = "(src=\".*)("+thumbnail+")([0-9]{1,})(.*)/_thumb.*";

    /**
     * A prefix tested with contains(). The query string (attachName=...) is parsed separately in
     * resolveMissingAttachments.
     */
    public static final String jEditorAttachment = "/plugins/servlet/jeditor_attached_image_provider";

    /**
     * Used by JeditorAttachedImageConverter to look attachments up by id.
     */
    private final AttachmentManager attachmentManager;
    /**
     * Used by both avatar converters for getById and readAvatarData.
     */
    private final AvatarManager avatarManager;
    /**
     * Null when no AvatarTagger component is registered.
     */
    private final JetiAvatarTranscoder avatarTranscoder;

    public ImageURIResolver(String baseUrl) {
        this.attachmentManager = ComponentAccessor.getAttachmentManager();
        this.avatarManager = ComponentAccessor.getAvatarManager();
        // Fetched by type and may be null, which leaves avatarTranscoder null.
        AvatarTagger avatarTagger = (AvatarTagger) ComponentAccessor.getComponentOfType(AvatarTagger.class);
        avatarTranscoder = avatarTagger == null ? null : new JetiAvatarTranscoder(avatarTagger);
        if (baseUrl != null) {
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            this.baseUrl = baseUrl;
            if (baseUrl.lastIndexOf("/") > 8) {
                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
            }
        }
        this.modifiedBaseUrl = baseUrl == null ? "" : baseUrl;
    }

    /**
     * Makes relative img src values absolute by inserting modifiedBaseUrl after src=". Values
     * starting with http, data:image or cid (case-insensitive) are left as they are. html must not
     * be null, because new String(html) runs before the try. Any exception is swallowed and
     * returns the text as rewritten so far.
     */
    public String resolve(String html) {
        String result = new String(html);
        try {
            if (StringUtils.isNotEmpty(html)) {
                Matcher imgMatcher = imgtag.matcher(html);

                // Matching runs on the original html while edits go into result, so matcher
                // positions are never disturbed by replacements.
                while (imgMatcher.find()) {
                    String img = imgMatcher.group();
                    Matcher srcMatcher = src.matcher(img);
                    if (srcMatcher.find()) {
                        String srcAttribute = srcMatcher.group();
                        if (srcAttribute != null &&
                                !(srcAttribute.toLowerCase().startsWith("src=\"http") ||
                                        srcAttribute.toLowerCase().startsWith("src=\"data:image") ||
                                        srcAttribute.toLowerCase().startsWith("src=\"cid"))) {
                            String correctedSrc = "src=\"" + modifiedBaseUrl + srcAttribute.substring(5);
                            String correctedImg = img.replace(srcAttribute, correctedSrc);
                            // Replaces every identical copy of this tag in result at once. When
                            // the same tag text is found again, it is no longer in result and the
                            // replace does nothing.
                            result = result.replace(img, correctedImg);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Resolve all image URI's in 'html' element by replacing 'imgSource' string with 'newImgSource' string. Both passed
     * strings must be not blank and not null
     *
     * @param html         The html to correct
     * @param imgSource    The string in the src attribute that should be replaced
     * @param newImgSource The new img source
     * @return The corrected source if it's valid or the original one if anything passed wrong
     */
    public String resolve(String html, String imgSource, String newImgSource) {
        // Same precondition as the one-argument resolve: a null html throws before the try is
        // reached.
        String result = new String(html);
        // Blank arguments skip all work and return an unchanged copy of html.
        if (StringUtils.isNotBlank(imgSource) && StringUtils.isNotBlank(newImgSource)) {
            try {
                if (StringUtils.isNotEmpty(html)) {
                    Matcher imgMatcher = imgtag.matcher(html);

                    while (imgMatcher.find()) {
                        String img = imgMatcher.group();
                        Matcher srcMatcher = src.matcher(img);
                        if (srcMatcher.find()) {
                            String srcAttribute = srcMatcher.group();
                            // Unlike the one-argument resolve, absolute http sources are included.
                            // Only data:image and cid sources are excluded.
                            if (srcAttribute != null &&
                                    srcAttribute.contains(imgSource) &&
                                    !(srcAttribute.toLowerCase().startsWith("src=\"data:image") ||
                                            srcAttribute.toLowerCase().startsWith("src=\"cid"))) {
                                // Every occurrence of imgSource inside the matched attribute text
                                // is replaced, not just the first.
                                String correctedSrc = srcAttribute.replace(imgSource, newImgSource);
                                String correctedImg = img.replace(srcAttribute, correctedSrc);
                                result = result.replace(img, correctedImg);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns the members of issueAttachments that the html references through img src values or
     * attachment anchor hrefs. Ids or names that are not in issueAttachments are ignored. The same
     * Attachment instance found twice is stored once by the set. Unparsable ids are logged at info
     * and skipped, and any other exception is logged at error while keeping what was collected so
     * far.
     */
    public Set<Attachment> resolveMissingAttachments(String html, Collection<Attachment> issueAttachments) {
        Set<Attachment> missingAttachments = new HashSet<Attachment>();
        int i = 0;

        try {
            if (StringUtils.isNotEmpty(html)) {
                Matcher imgMatcher = imgtag.matcher(html);

                while (imgMatcher.find()) {
                    String img = imgMatcher.group();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Resolve missing attachments img: " + img);
                    }
                    Matcher srcMatcher = src.matcher(img);
                    if (srcMatcher.find()) {
                        String srcAttribute = srcMatcher.group();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Resolve missing attachments: " + srcAttribute);
                        }

                        // attachment here is the static path constant. The local variable of the
                        // same name shadows it only inside the try block that follows.
                        if (srcAttribute.contains(attachment)) {
                            try {
                                Long attachmentId = Long.parseLong(srcAttribute.replaceAll(attachmentIdPattern, "$3"));
                                Attachment attachment;
                                if ((attachment = findAttachmentById(attachmentId, issueAttachments)) != null) {
                                    missingAttachments.add(attachment);
                                }
                            } catch (NumberFormatException e) {
                                logger.info(e.getMessage(), e);
                            }
                        } else {
                            // Checked only when the src is not a full attachment link, so a src
                            // containing both paths is parsed as an attachment.
                            if (srcAttribute.contains(thumbnail)) {
                                try {
                                    Long attachmentId = Long.parseLong(srcAttribute.replaceAll(thumbnailIdPattern, "$3"));
                                    Attachment attachment;
                                    if ((attachment = findAttachmentById(attachmentId, issueAttachments)) != null) {
                                        missingAttachments.add(attachment);
                                    }
                                } catch (NumberFormatException e) {
                                    logger.info(e.getMessage(), e);
                                }
                            } else {
                                if (srcAttribute.contains(jEditorAttachment)) {
                                    // The name runs from attachName= to the next '&' or, if there
                                    // is none, to the next quote. Example:
                                    // ...?attachName=a%20b.png" gives "a%20b.png", which
                                    // findLastAttachmentByName then URL-decodes.
                                    int start = srcAttribute.indexOf("attachName=");
                                    int end = srcAttribute.indexOf("&", start);
                                    String attachmentName = srcAttribute.substring(start + "attachName=".length(), end < 0 ? srcAttribute.indexOf("\"", start) : end);
                                    if (StringUtils.isNotBlank(attachmentName)) {
                                        Attachment attachment = findLastAttachmentByName(attachmentName, issueAttachments);
                                        if (attachment != null) {
                                            missingAttachments.add(attachment);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The second pass covers linked attachments that are not shown as images. atag
                // already requires the attachment path, so the contains check below mainly guards
                // the href extraction.
                Matcher acnhorMatcher = atag.matcher(html);

                while (acnhorMatcher.find()) {
                    String anchor = acnhorMatcher.group();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Resolve missing attachments img: " + anchor);
                    }

                    Matcher hrefMatcher = href.matcher(anchor);
                    if (hrefMatcher.find()) {
                        String hrefAttribute = hrefMatcher.group();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Resolve missing attachments: " + hrefAttribute);
                        }


                        if (hrefAttribute.contains(attachment)) {
                            try {
                                Long attachmentId = Long.parseLong(hrefAttribute.replaceAll(attachmentIdInHrefPattern, "$3"));
                                Attachment attachment;
                                if ((attachment = findAttachmentById(attachmentId, issueAttachments)) != null) {
                                    missingAttachments.add(attachment);
                                }
                            } catch (NumberFormatException e) {
                                logger.info(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("ImageURIResolver caught error during image resolving: " + e, e);
        }
        return missingAttachments;
    }


    /**
     * A console demo. With base "BASE/", the trailing slash is stripped and the remainder has no
     * slash, so modifiedBaseUrl is "BASE". Both avatar src values print as
     * src="BASE/jira/secure/useravatar?...".
     */
    public static void main(String[] args) {
        String html = "<td style=\"color:#505050;font-family:Arial,FreeSans,Helvetica,sans-serif;padding:0;\">\n" +
                "<img id=\"email-avatar\" src=\"/jira/secure/useravatar?ownerId=jsample&avatarId=10040\" alt=\"\" height=\"48\" />\n" +
                "\t<div id=\"email-action\" style=\"padding: 0 0 8px 0;font-size:12px;line-height:18px;\">\n" +
                "<img id=\"email-avatar\" src=\"/jira/secure/useravatar?ownerId=jsample&avatarId=10040\" alt=\"\" height=\"48\" />";
        String base = "BASE/";

        ImageURIResolver r = new ImageURIResolver(base);
        System.out.println(r.resolve(html));

    }

    /**
     * Collects the distinct trimmed src values of all img tags in body, leaving out blanks and
     * cid: references. Returns an empty set for null or empty input.
     */
    public Set<String> resolveImageLinks(String body) {
        Set<String> links = new HashSet<String>();
        if (StringUtils.isNotEmpty(body)) {
            Matcher imgMatcher = groupedImgtag.matcher(body);

            while (imgMatcher.find()) {
                // groupedImgtag always defines six groups, so group 3 can be read whenever a tag
                // matches.
                if (imgMatcher.groupCount() > 2) {
                    String imgSrc = imgMatcher.group(3);
                    imgSrc = imgSrc == null ? null : imgSrc.trim();
                    if (StringUtils.isNotBlank(imgSrc) && !imgSrc.startsWith("cid:")) {
                        links.add(imgSrc);
                    }
                }
            }
        }

        return links;
    }

    /**
     * Fetches an image over HTTP and wraps it in a ByteArrayDataSource with a random name. Links
     * not starting with http get modifiedBaseUrl in front. The response is kept only if it is OK,
     * its content type is absent or contains "image", and its reported length is not 0. Otherwise,
     * and on any exception (logged at info), the method returns null.
     */
    public DataSource downloadImage(String imageLink, Collection<Attachment> attachments, final AttachmentContentProvider attachmentContentProvider) {
        DataSource ds = null;
        try {
            if (StringUtils.isNotBlank(imageLink)) {
                // Links taken from HTML attributes still carry the entity-encoded '&', which would
                // break query strings in the request.
                imageLink = imageLink.replaceAll("&amp;", "&");

                logger.debug("Downloading image: " + imageLink);

                if (StringUtils.isNotBlank(imageLink)) {
                    String url = imageLink.startsWith("http") ? imageLink : modifiedBaseUrl + imageLink;
                    ds = new Downloader<DataSource>(url, 30000).download(new Downloader.ResponseHandler<DataSource>() {
                        @Override
                        public DataSource onResponse(Downloader.Response response) throws IOException {
                            DataSource dataSource = null;
                            if (response.isOk() && (response.getContentType() == null || response.getContentType().contains("image")) && response.getResponseLength() != 0) {
                                // The random long keeps the names of several embedded images from
                                // colliding within one message.
                                dataSource = new ByteArrayDataSource("embedded-image-" + new SecureRandom().nextLong(), response.getContentType(), response.getHttp().getResponseBodyAsStream());
                            }
                            return dataSource;
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.info(e.getMessage(), e);
        }
        logger.debug("Downloaded image?: " + ds);
        return ds;
    }

    /**
     * Finds the last uploaded attachment with required name
     *
     * @param attachmentName The name of attachment
     * @param attachments    The attachments to search in
     * @return The found Attachment or null
     */
    private Attachment findLastAttachmentByName(String attachmentName, Collection<Attachment> attachments) {
        try {
            attachmentName = URLDecoder.decode(attachmentName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        Attachment result = null;
        for (Attachment a : attachments) {
            if (attachmentName.equals(a.getFilename())) {
                if (result == null || result.getCreated().before(a.getCreated())) {
                    result = a;
                }
            }
        }
        return result;
    }

    /**
     * Finds the attachment with required id
     *
     * @param attachmentId The id of attachment
     * @param attachments  The attachments to search in
     * @return The found Attachment or null
     */
    private Attachment findAttachmentById(Long attachmentId, Collection<Attachment> attachments) {
        for (Attachment a : attachments) {
            if (a.getId().equals(attachmentId)) {
                return a;
            }
        }
        return null;
    }

    public boolean isAvatarUrl(String url) {
        // A substring test, so the useravatar path anywhere in the URL counts, with or without a
        // host.
        return url != null && url.contains(avatarURL);
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. The
     * appended separator keeps a sibling such as "store2" from passing as inside "store". An
     * IOException counts as outside.
     */
    private boolean isInsideFolder(File file, File folder) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isEmbeddedImage(String url) {
        // Case-insensitive test for a data: URL of any media type, not only images.
        return url != null && url.toLowerCase().startsWith("data:");
    }

    public DataSource obtainAvatarImage(String url) {
        DataSource source = null;

        return source;
    }

    /**
     * Decodes a data URL such as "data:image/png;base64,AAAA": the MIME type is the text between
     * ':' and ';', the encoding the text up to ',' and the payload the rest. Only base64 with a
     * non-blank payload gives a source; anything else gives null. A link with no ';' or ',' after
     * the colon makes substring throw, and nothing here catches it.
     */
    public DataSource prepareEmbeddedImageForInlining(String imageLink) {
        DataSource source = null;
        if (isEmbeddedImage(imageLink)) {
            int pos = imageLink.indexOf(":") + 1;
            int pos2 = imageLink.indexOf(";", pos);
            String mimeType = imageLink.substring(pos, pos2);
            int pos3 = imageLink.indexOf(",", pos2);
            String encoding = imageLink.substring(pos2 + 1, pos3);

            if ("base64".equalsIgnoreCase(encoding)) {
                String base64EncodedImage = imageLink.substring(pos3 + 1);
                if (StringUtils.isNotBlank(base64EncodedImage)) {
                    byte[] imageData = Base64.decodeBase64(base64EncodedImage);
                    try {
                        source = new ByteArrayDataSource("image" + new SecureRandom().nextLong(), mimeType, new ByteArrayInputStream(imageData));
                    } catch (IOException e) {
                        source = null;
                    }
                }
            }
        }
        return source;
    }

    public boolean isJEditorUploadedImage(String imageLink) {
        // True only when both the upload servlet path and an imgId parameter are present.
        return imageLink != null &&
                imageLink.contains("/plugins/servlet/jeditor_file_provider?") &&
                imageLink.contains("imgId=");
    }

    public DataSource obtainJEditorUploadedImage(String imageLink) {
        DataSource source = null;
        if (isJEditorUploadedImage(imageLink)) {

        }

        return source;
    }


    /**
     * One strategy per kind of image link. convert returns null when the link is not its kind or
     * cannot be loaded, so resolveToDataSource can move on to the next one.
     */
    private interface ImageToDataSourceConverter {
        public DataSource convert(String imageLink);
    }

    /**
     * Same parsing as prepareEmbeddedImageForInlining. Its exceptions for malformed data URLs
     * escape to resolveToDataSource.
     */
    private class EmbeddedImageConverter implements ImageToDataSourceConverter {
        @Override
        public DataSource convert(String imageLink) {
            DataSource source = null;
            if (imageLink != null && imageLink.toLowerCase().startsWith("data:")) {
                int pos = imageLink.indexOf(":") + 1;
                int pos2 = imageLink.indexOf(";", pos);
                String mimeType = imageLink.substring(pos, pos2);
                int pos3 = imageLink.indexOf(",", pos2);
                String encoding = imageLink.substring(pos2 + 1, pos3);

                if ("base64".equalsIgnoreCase(encoding)) {
                    String base64EncodedImage = imageLink.substring(pos3 + 1);
                    if (StringUtils.isNotBlank(base64EncodedImage)) {
                        byte[] imageData = Base64.decodeBase64(base64EncodedImage);
                        try {
                            source = new ByteArrayDataSource("image" + new SecureRandom().nextLong(), mimeType, new ByteArrayInputStream(imageData));
                        } catch (IOException e) {
                            source = null;
                        }
                    }
                }
            }
            return source;
        }
    }

    /**
     * Maps an upload servlet link to a file under the attachment root at
     * ck_upload_store/year/month/day/imgId. The date comes from characters 8 to 15 of imgId, split
     * 4+2+2 into year, month and day folders. An imgId shorter than 16 characters makes substring
     * throw, which resolveToDataSource catches.
     */
    private class UploadedImageConverter implements ImageToDataSourceConverter {
        @Override
        public DataSource convert(String imageLink) {
            DataSource source = null;
            if (imageLink != null &&
                    imageLink.contains("/plugins/servlet/jeditor_file_provider?") &&
                    imageLink.contains("imgId=")) {

                int p1 = imageLink.indexOf("imgId=") + "imgId=".length();
                int p2 = imageLink.indexOf("&", p1);
                // imgId runs from after imgId= to the next '&', or to the end of the link.
                String imgId = imageLink.substring(p1, p2 < 0 ? imageLink.length() : p2);

                String date = imgId == null ? null : imgId.substring(8, 16);
                String year = date.substring(0, 4);
                String month = date.substring(4, 6);
                String day = date.substring(6);

                AttachmentPathManager attachmentPathManager = ComponentAccessor.getAttachmentPathManager();

                String ckUploadFilePath = new StringBuilder(attachmentPathManager.getAttachmentPath())
                        .append("/ck_upload_store/").append(year).append("/").append(month).append("/")
                        .append(day).append("/").append(imgId).toString();

                File ckUploadFile = new File(ckUploadFilePath);


                //try to determine the file name
                p1 = imageLink.indexOf("fileName=");
                // Everything after fileName= to the end of the link becomes the name, including
                // any later parameters. Without that parameter, imgId is used as the name.
                String fileName = p1 < 0 ? imgId : imageLink.substring(p1 + "fileName=".length());

                File ckUploadStore = new File(attachmentPathManager.getAttachmentPath() + "/ck_upload_store/");

                // The file must exist, be a regular file and sit inside the upload store after
                // canonicalisation, so an imgId with ".." segments cannot point outside it.
                if (ckUploadFile.exists() && ckUploadFile.isFile() && isInsideFolder(ckUploadFile, ckUploadStore)) {
                    source = new FileDataSourceWithName(ckUploadFile, fileName);
                }
            }
            return source;
        }
    }

    /**
     * Resolves an attached-image servlet link by its attachId through the attachment manager and
     * serves the stored file under the attachment's own file name.
     */
    private class JeditorAttachedImageConverter implements ImageToDataSourceConverter {
        @Override
        public DataSource convert(String imageLink) {
            DataSource source = null;
            if (imageLink != null &&
                    imageLink.contains("/plugins/servlet/jeditor_attached_image_provider?") &&
                    imageLink.contains("attachId=")) {

                int p1 = imageLink.indexOf("attachId=") + "attachId=".length();
                int p2 = imageLink.indexOf("&", p1);
                String attachIdString = imageLink.substring(p1, p2 < 0 ? imageLink.length() : p2);
                if (StringUtils.isBlank(attachIdString)) {
                    return null;
                }
                // A non-numeric id throws NumberFormatException here. resolveToDataSource catches
                // it and stops trying converters.
                Long attachmentId = Long.parseLong(attachIdString);

                Attachment attachment = attachmentManager.getAttachment(attachmentId);
                if (attachment != null) {
                    File file = AttachmentUtils.getAttachmentFile(attachment);
                    // The source is built only when the attachment's file exists on disk.
                    // Otherwise null is returned.
                    String path = file != null && file.exists() ? file.getAbsolutePath() : null;

                    source = StringUtils.isBlank(path) ? null : new FileDataSourceWithName(
                            file, attachment.getFilename());
                }
            }
            return source;
        }
    }

    /**
     * Loads a useravatar image at normal size by its avatarId. DelegatingDataSource is a final
     * holder the code can fill, and its delegate stays null when nothing matches.
     */
    private class AvatarConverter implements ImageToDataSourceConverter {
        @Override
        public DataSource convert(String imageLink) {
            try {
                final DelegatingDataSource source = new DelegatingDataSource();
                if (imageLink != null &&
                        ImageURIResolver.this.isAvatarUrl(imageLink)) {
                    Matcher m = avatarURLPattern.matcher(imageLink);
                    if (m.find()) {
                        String id = m.group(1);
                        if (StringUtils.isNotBlank(id)) {
                            // [0-9]+ guarantees digits, but an id too long for a long still throws
                            // NumberFormatException, which is not caught here.
                            final Avatar avatar = ImageURIResolver.this.avatarManager.getById(Long.parseLong(id));
                            if (avatar != null) {
                                final ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                // The bytes are copied into baos inside the callback, so the data
                                // source is built afterwards from a buffer rather than from the
                                // callback's stream. A copy IOException is swallowed and leaves
                                // whatever bytes were copied.
                                ImageURIResolver.this.avatarManager.readAvatarData(avatar, Avatar.Size.NORMAL, new Consumer<InputStream>() {
                                    @Override
                                    public void consume(@Nonnull InputStream is) {
                                        try {
                                            IOUtils.copy(is, baos);
                                        } catch (IOException e) {
                                        }
                                    }
                                });

                                ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
                                source.setDelegate(new ByteArrayDataSource("image" + new SecureRandom().nextLong(), avatar.getContentType(), is));
                            }
                        }
                    }
                }
                // The same as returning getDelegate(). An IOException from ByteArrayDataSource
                // also ends in null.
                return source.getDelegate() == null ? null : source.getDelegate();
            } catch (IOException e) {
            }
            return null;
        }
    }

    /**
     * Serves platform icons and mail images straight from the web application's resources, without
     * an HTTP round trip.
     */
    private class IconsConverter implements ImageToDataSourceConverter {

        private String resourceBase = "resources/images/icons/";

        @Override
        public DataSource convert(String imageLink) {
            try {
                DataSource source = null;
                if (imageLink != null) {
                    Matcher m = iconsURLPattern.matcher(imageLink);
                    Matcher m2 = mailIconsURLPattern.matcher(imageLink);
                    if (m.find() || m2.find()) {
                        URI uri = new URI(imageLink);
                        // An absolute link loses its baseUrl prefix so the remainder can be looked
                        // up as a servlet-context resource path. Relative links are used as given.
                        if (uri.isAbsolute()) {
                            imageLink = StringUtils.removeStartIgnoreCase(imageLink, baseUrl);
                        }
                        ServletContext servletContext = ServletContextProvider.getServletContext();
                        InputStream resourceStream = servletContext.getResourceAsStream(imageLink);
                        // The MIME type comes from the servlet container's mapping for the path's
                        // extension.
                        String mimeType = servletContext.getMimeType(imageLink);
                        source = new ByteArrayDataSource("image" + new SecureRandom().nextLong(), mimeType, resourceStream);
                    }
                }
                return source;
            } catch (Exception e) {
                // Every failure, including an invalid URI or a missing servlet context, yields
                // null so the next converter is tried.
                return null;
            }
        }
    }

    /**
     * Like AvatarConverter but for viewavatar URLs. The ByteArrayDataSource is built inside the
     * readAvatarData callback from the stream it is given.
     */
    private class ViewAvatarConverter implements ImageToDataSourceConverter {
        @Override
        public DataSource convert(String imageLink) {
            try {
                final DelegatingDataSource source = new DelegatingDataSource();
                if (imageLink != null) {
                    Matcher m = viewAvatarURLPattern.matcher(imageLink);
                    if (m.find()) {
                        String id = m.group(1);
                        if (StringUtils.isNotBlank(id)) {
                            final Avatar avatar = ImageURIResolver.this.avatarManager.getById(Long.parseLong(id));
                            if (avatar != null) {
                                ImageURIResolver.this.avatarManager.readAvatarData(avatar, AvatarManager.ImageSize.NORMAL, new Consumer<InputStream>() {
                                    @Override
                                    public void consume(@Nonnull InputStream is) {
                                        try {
                                            source.setDelegate(new ByteArrayDataSource("image" + new SecureRandom().nextLong(), avatar.getContentType(), is));
                                        } catch (IOException e) {
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                return source.getDelegate() == null ? null : source.getDelegate();
            } catch (IOException e) {
            }
            return null;
        }
    }

    /**
     * Order matters: resolveToDataSource returns the first non-null result, so data URLs are tried
     * first and viewavatar links last. The inner classes read avatarManager and attachmentManager
     * only when convert runs, after the constructor has set them.
     */
    private List<ImageToDataSourceConverter> dataSourceConverters = Arrays.asList(
            new EmbeddedImageConverter(),
            new UploadedImageConverter(),
            new JeditorAttachedImageConverter(),
            new AvatarConverter(),
            new IconsConverter(),
            new ViewAvatarConverter()
    );

    /**
     * Tries each converter in list order and returns the first non-null source, or null. An
     * exception from a converter is logged at info and ends the loop, so converters after it are
     * not tried for that link.
     */
    public DataSource resolveToDataSource(String imageLink) {
        DataSource source = null;
        try {
            for (ImageToDataSourceConverter converter : dataSourceConverters) {
                source = converter.convert(imageLink);
                if (source != null) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.info(e);
        }

        return source;
    }
}
