/*
 * Walks the XML with a pull parser and copies the text of any element named versionName,
 * versionCode or url into a VersionInfo, at any depth. All other elements are skipped. If a name
 * appears twice, the later element overwrites the earlier one.
 */
package com.evvirio.iot.nfctemp.utils.downloadservice.services;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads the update server's version file:
 * <pre>
 * &lt;update&gt;
 *     &lt;versionName&gt;1.1&lt;/versionName&gt;
 *     &lt;versionCode&gt;2&lt;/versionCode&gt;
 *     &lt;url&gt;http://host/app.apk&lt;/url&gt;
 * &lt;/update&gt;
 * </pre>
 */
public class VersionParser {

    /**
     * Throws for a missing stream or a file that is not this XML.
     */
    public static VersionInfo parse(InputStream inputStream) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        VersionInfo info = new VersionInfo();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("versionName".equals(parser.getName())) {
                // nextText leaves the parser on the element's end tag, so the loop's next()
                // carries on after it.
                info.setVersionName(parser.nextText().trim());
            } else if ("versionCode".equals(parser.getName())) {
                // A code that is not a number throws NumberFormatException out of parse.
                info.setVersionCode(Integer.parseInt(parser.nextText().trim()));
            } else if ("url".equals(parser.getName())) {
                info.setUrl(parser.nextText().trim());
            }
        }
        // Only versionName is required; a file without versionCode passes with code 0, and one
        // without url passes with a null url.
        if (info.getVersionName() == null) {
            throw new IllegalArgumentException("not a version file");
        }
        return info;
    }
}
