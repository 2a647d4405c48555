/*
 * Parses podcast RSS feeds by reusing the RSS parser and changing only how individual item
 * elements are stored. The task intercepts the media enclosure tag, whose data is carried in
 * attributes rather than text, and the media:group element. From these it puts MediaUri,
 * BytesCount, MimeType and image bundles into the item's Bundle. Every other tag falls through to
 * the inherited handling. After parsing, the item list is read from the inherited
 * mRssItemBundleList.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.util.MimeType;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrapper for the RssParser class used to download and parse the XML file from the triton podcast feeds.
 */
public class PodcastParser extends RssParser {

    /**
     * Constructor
     *
     * @param context Context
     */
    public PodcastParser(Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        // Supplies the podcast-aware task, so the base parse flow calls the overridden
        // putRssElementInBundle for each item element.
        return new RssPodcastParserTask(this);
    }

    public ArrayList<Bundle> getPodcastItemList() {
        // Returns the inherited item list that the base parser fills, one Bundle per RSS item.
        return mRssItemBundleList;
    }

    /**
     * AsyncTask that parses the Rss XML document in a background thread.
     */
    protected static class RssPodcastParserTask extends RssParserTask {

        public RssPodcastParserTask(Parser parser) {
            super(parser);
        }

    	/**
    	 * Precondition: the parser is on the start tag of itemKey. Each branch must finish on that
    	 * element's end tag so that the caller's item loop resumes at the right depth.
    	 */
    	@Override
        /*
         * Some tags has to be written in a specific format for a parser to read from it.
         * For the podcast, every enclosure (media file reference) has its values stored
         * in the "url", "length" and "type" attributes of the tag.
         */
        protected void putRssElementInBundle(XmlPullParser parser, Bundle rssItemBundle, final String itemKey)
                throws XmlPullParserException, IOException{
        	// The enclosure item has its attributes values stored in the tag
            if(itemKey.equals(RssParser.RSS_TAGS.get(XML_MAP_MEDIA))){
                parser.require(XmlPullParser.START_TAG, sXmlNamespace, itemKey);

                rssItemBundle.putParcelable("MediaUri", Uri.parse(parser.getAttributeValue(null, "url")));

                String bytesCountStr = parser.getAttributeValue(null, "length");
                // A missing length leaves BytesCount absent. A non-numeric value such as "12MB",
                // or one above the int range such as "3000000000", only logs a warning, and the
                // item is still parsed.
                if(bytesCountStr != null) {
                	try{
                    	int bytesCount = Integer.parseInt(bytesCountStr);
                    	rssItemBundle.putInt("BytesCount", bytesCount);
                    } catch(NumberFormatException e){
                    	Log.w(getTag(), "NumberFormatException: " + e);
                    }
                }
                
                String mimeTypeStr = parser.getAttributeValue(null, "type");
                if(mimeTypeStr != null) {
                    // MimeType is stored only when the type attribute is present.
                    MimeType mimeType = MimeType.strToMimeType(mimeTypeStr);
                    rssItemBundle.putSerializable("MimeType", mimeType);
                }

                // Skip until the end tag
                parser.next();
                parser.require(XmlPullParser.END_TAG, sXmlNamespace, itemKey);
                
            } else if (itemKey.equals("media:group")){
            	parseMediaGroup(parser, rssItemBundle);
            } else {
            	super.putRssElementInBundle(parser, rssItemBundle, itemKey);
            }
        }
        
        /**
         * This method parse the 'media:group' field (part of the yahoo Rss format)
         */
        private void parseMediaGroup(XmlPullParser parser, Bundle rssItemBundle)
                throws XmlPullParserException, IOException {
        	// Exit as soon as possible if cancelled
            if (!isCancelled()) {
            	// When cancelled, nothing is consumed and the parser stays on the media:group
            	// start tag.
            	parser.require(XmlPullParser.START_TAG, sXmlNamespace, "media:group");
            	// Only media:content and media:thumbnail children are used; every other child is
            	// consumed whole by skip.
            	while(parser.next() != XmlPullParser.END_TAG){
            		if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String itemKey = parser.getName();
                        if(itemKey.equals("media:content")){
                        	parseRssItemMediaContent(parser, rssItemBundle, itemKey);
                        } else if(itemKey.equals("media:thumbnail")){
                        	parser.require(XmlPullParser.START_TAG, sXmlNamespace, itemKey);
                        	String url = parser.getAttributeValue(null, "url");
                    		// The thumbnail's url attribute is stored through putImageInBundle
                    		// under ThumbnailImageBundle, separately from the ImageBundle set by a
                    		// media:content image.
                    		putImageInBundle(rssItemBundle, "ThumbnailImageBundle", url);
                        	
                    		// Skip until the end tag
                            parser.next();
                            // The thumbnail must be an empty element, the same rule as the
                            // enclosure above.
                            parser.require(XmlPullParser.END_TAG, sXmlNamespace, itemKey);
                        } else {
                        	skip(parser);
                        }
            		}
            	}
            }
        }
        
        /**
         * Parse a media content field and store its attributes in the bundle
         */
        protected void parseRssItemMediaContent(XmlPullParser parser, Bundle rssItemBundle, String itemKey)
                throws XmlPullParserException, IOException {

            parser.require(XmlPullParser.START_TAG, sXmlNamespace, itemKey);
            final String url = parser.getAttributeValue(null, "url");
            final String mediumStr = parser.getAttributeValue(null, "medium");
            // Nothing is stored from url unless both url and medium are present. medium image is
            // stored as ImageBundle. medium audio or video sets MediaUri, replacing any Uri taken
            // from an enclosure earlier in the same item. Any other medium stores nothing from
            // url.
            if(url != null && mediumStr != null) {
            	if(mediumStr.equals("image")){
            		putImageInBundle(rssItemBundle, "ImageBundle", url);
            	} else if (mediumStr.equals("audio") || mediumStr.equals("video")){
            		rssItemBundle.putParcelable("MediaUri", Uri.parse(url));
            	}
            }

            final String mimeTypeStr = parser.getAttributeValue(null, "type");
            // The type attribute is applied whatever the medium, so an image content element that
            // comes later can replace the MimeType of the audio.
            if(mimeTypeStr != null) {
                MimeType mimeType = MimeType.strToMimeType(mimeTypeStr);
                rssItemBundle.putSerializable("MimeType", mimeType);
            }

            // Finish with the end tag
            skip(parser);
            parser.require(XmlPullParser.END_TAG, sXmlNamespace, itemKey);
        }
    }
}
