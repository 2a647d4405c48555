/*
 * Downloads a configuration XML document and extracts two lists of labelled URIs from its mobile
 * section: contacts and custom links. The outer parser builds the query URI and creates a
 * background task. The task walks config, then mobile, then the contact and custom_links elements,
 * and packs both lists into a Bundle under ContactArrayList and LinkBundleArrayList. syncTaskData
 * copies those lists back into the outer parser's fields, so the getters return null until a parse
 * has delivered its data. Each list entry is a Bundle holding a Label string and a Uri parcelable.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrapper for the Parser class used to download and parse the XML file from the PlayerWebAdmin
 */
public class PlayerWebAdminParser extends XmlParser {
    /**
     * Base URI used by the two-argument createUri; the callsign and streamid query parameters are
     * appended to it.
     */
    public static final Uri DEFAULT_SERVER_URI = Uri.parse("https://pwav4.brivalor.com/xmlconfig.php");
    /**
     * Contacts from the last synced parse; null before syncTaskData runs, and also null when the
     * parsed document held no contact element.
     */
    private ArrayList<Bundle> mContacts;
    private ArrayList<Bundle> mLinks;

    /**
     * Constructor
     *
     * @param context Context
     */
    public PlayerWebAdminParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        // A new task is built for each parse; it keeps a reference back to this parser, through
        // which its result Bundle reaches syncTaskData.
        return new PlayerWebAdminParserTask(this);
    }

    @Override
    protected void syncTaskData(Bundle parsedData) {
        // These keys must match the ones written in doInBackgroundXmlParse; a mismatch would leave
        // the fields null without any error.
        mContacts = parsedData.getParcelableArrayList("ContactArrayList");
        mLinks = parsedData.getParcelableArrayList("LinkBundleArrayList");
    }

    /**
     * Creates a URI for querying the PlayerWebAdmin server.
     *
     * @param stationId Call letters of the radio station.
     * @param streamId  Stream identifier. Not added to the query when 0.
     * @return a URI
     */
    public static Uri createUri(String stationId, int streamId) {
        return createUri(DEFAULT_SERVER_URI, stationId, streamId);
    }

    /**
     * Creates a URI for querying the PlayerWebAdmin server.
     *
     * @param serverUri Base URI of the XML server, from which to query XML files.
     * @param stationId Call letters of the radio station.
     * @param streamId  Stream identifier. Not added to the query when 0.
     * @return a URI
     */
    public static Uri createUri(Uri serverUri, String stationId, int streamId) {
        // buildUpon keeps the base path and any query already on serverUri, and the new parameters
        // follow it. Example: stationId "ABCD" with streamId 0 yields only callsign=ABCD, while
        // streamId 7 yields callsign=ABCD&streamid=7.
        Uri.Builder uriBuilder = serverUri.buildUpon();
        uriBuilder.appendQueryParameter("callsign", stationId);
        // Only zero is treated as "no stream"; a negative id is still appended.
        if (streamId != 0) {
            uriBuilder.appendQueryParameter("streamid", String.valueOf(streamId));
        }
        return uriBuilder.build();
    }

    /**
     * Getter for the contact list
     *
     * @return ArrayList<Bundle>
     */
    public ArrayList<Bundle> getContactList() {
        // Returns the field itself, so a caller that changes the list changes what later callers
        // see.
        return mContacts;
    }

    /**
     * Getter for the link list
     *
     * @return ArrayList<Bundle>
     */
    public ArrayList<Bundle> getLinkList() {
        return mLinks;
    }

    /**
     * AsyncTask that parses the PlayerWebAdmin XML document in a background thread.
     */
    private static class PlayerWebAdminParserTask extends XmlParserTask {
        /**
         * Filled as side effects of readMobile during the parse, because readMobile's own return
         * value is a different, always empty list.
         */
        ArrayList<Bundle> mContacts;
        ArrayList<Bundle> mLinks;

        public PlayerWebAdminParserTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser xmlParser)
                throws XmlPullParserException, IOException {
            // The return value is ignored; the results are read from mContacts and mLinks, which
            // the read methods set.
            readPlayerWebAdmin(xmlParser);
            final Bundle result = new Bundle();
            result.putParcelableArrayList("ContactArrayList", mContacts);
            result.putParcelableArrayList("LinkBundleArrayList", mLinks);
            // Cleared once packed, so the task holds no reference to lists that now belong to the
            // result Bundle.
            mContacts = null;
            mLinks = null;
            return result;
        }

        private ArrayList<Bundle> readPlayerWebAdmin(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            ArrayList<Bundle> entries = null;
            // Precondition: the parser must be positioned on the config start tag, otherwise
            // require throws XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "config");
            // Child elements are consumed whole by readMobile or skip, so the first END_TAG seen
            // at this level is config's own end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Exit as soon as possible if cancelled
                if (isCancelled()) {
                    // On cancellation an empty list is returned rather than null; mContacts and
                    // mLinks keep whatever was read before the cancel.
                    entries = new ArrayList<Bundle>();
                    break;
                }
                // Starts by looking for the mobile tag
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Only mobile is descended into. If the document has several mobile elements,
                    // each one read overwrites the contact and link lists from the previous one.
                    if (name != null && name.equals("mobile")) {
                        entries = readMobile(parser);
                    } else {
                        skip(parser);
                    }
                }
            }
            return entries;
        }

        private ArrayList<Bundle> readMobile(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            // Nothing is ever added to this list; the method's real output is the pair of fields
            // set below.
            ArrayList<Bundle> entries = new ArrayList<Bundle>();
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mobile");
            // Reading the mobile config
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name == null) {
                        //Avoid null final tag
                        skip(parser);
                        continue;
                    }
                    //Contact list
                    if (name.equals("contact")) {
                        mContacts = readContacts(parser);
                    } else if (name.equals("custom_links") || name.equals("customs_links")){
                        mLinks = readLinks(parser);
                    } else {
                        skip(parser);
                    }
                }
            }
            return entries;
        }

        private ArrayList<Bundle> readContacts(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "contact");
            ArrayList<Bundle> contacts = new ArrayList<Bundle>();
            // An info element that comes before any title lands in this unlabelled Bundle, and the
            // label check below then drops it.
            Bundle contactBundle = new Bundle();
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name == null) {
                        //Avoid null final tag
                        skip(parser);
                        continue;
                    }
                    // Matching uses only the prefix and suffix, so names such as contact1title or
                    // contact_title are all treated as titles.
                    if (name.startsWith("contact") && name.endsWith("title")) {
                        // Each title starts a fresh entry; the entry is added to the list only
                        // when an info element follows it.
                        contactBundle= new Bundle();
                        final String contactTitle = readText(parser);
                        contactBundle.putString("Label", contactTitle);
                    } else if (name.startsWith("contact") && name.endsWith("info")) {
                        final String contactInfo = readText(parser);
                        Uri contactUri = Uri.parse(contactInfo);

                        // Correct the format if scheme is missing, so this bundle
                        // can be transfered as a intent extra.
                        if( (contactUri != null)
                                && (contactUri.getScheme() == null) ) {
                            contactUri = Uri.parse("http://" + contactInfo);
                        }
                        contactBundle.putParcelable("Uri", contactUri);

                        // The label comes from the most recent title. A second info element after
                        // the same title puts a new Uri into that same Bundle object and adds it
                        // to the list a second time.
                        String label = contactBundle.getString("Label");
                        // Entries whose title was missing or empty are never added, so the list
                        // holds only labelled entries, in the document order of their info
                        // elements.
                        if ((!StringUtil.isNullOrEmpty(label)) && (contactUri != null)) {
                            contacts.add(contactBundle);
                        }
                    } else {
                        skip(parser);
                    }
                }
            }
            return contacts;
        }

        /**
         * Same pattern as readContacts, but there is no require check on the wrapper element,
         * since either custom_links or customs_links may be current here.
         */
        private ArrayList<Bundle> readLinks(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            ArrayList<Bundle> linkBundleList = new ArrayList<Bundle>();
            Bundle linkBundle = new Bundle();
            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name == null) {
                        //Avoid null final tag
                        skip(parser);
                        continue;
                    }
                    // Names such as link1title match; link entries use url rather than info for
                    // their target.
                    if (name.startsWith("link") && name.endsWith("title")) {
                        linkBundle= new Bundle();
                        final String linkTitle = readText(parser);
                        linkBundle.putString("Label", linkTitle);
                    } else if (name.startsWith("link") && name.endsWith("url")) {
                        final String linkUrl = readText(parser);
                        Uri linkUri = Uri.parse(linkUrl);

                        // Correct the format if scheme is missing, so this bundle
                        // can be transfered as a intent extra.
                        if( (linkUri != null)
                                && (linkUri.getScheme() == null) ) {
                            // A link with no scheme gets the http scheme, the same rule as
                            // contacts, so the stored Uri always has a scheme.
                            linkUri = Uri.parse("http://" + linkUrl);
                        }
                        linkBundle.putParcelable("Uri", linkUri);

                        String label = linkBundle.getString("Label");
                        // A link is stored only when a non-empty title came before its url
                        // element.
                        if ((!StringUtil.isNullOrEmpty(label)) && (linkUri != null)) {
                            linkBundleList.add(linkBundle);
                        }
                    } else {
                        skip(parser);
                    }
                }
            }
            return linkBundleList;
        }
    }
}
