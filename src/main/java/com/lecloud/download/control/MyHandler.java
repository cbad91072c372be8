/*
 * SAX handler that collects the text of a "location" element and keeps it, trimmed, as the
 * download URL.
 */
package com.lecloud.download.control;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class MyHandler extends DefaultHandler {
    private StringBuilder location;
    private String downloadUrl;

    MyHandler(DownloadCenter center) {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Any other start tag drops the text gathered so far, so only text directly inside
        // location counts.
        location = "location".equals(qName) ? new StringBuilder() : null;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (null != location) {
            location.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (null != location) {
            // When several location elements appear, the last one wins. With none, getDownloadurl
            // returns null.
            downloadUrl = location.toString().trim();
            location = null;
        }
    }

    String getDownloadurl() {
        return downloadUrl;
    }
}
