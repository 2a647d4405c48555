/*
 * Turns an RSS or Atom feed read by an XmlPullParser into a list of Bundles, one Bundle per item
 * or entry, with fixed keys such as "Title", "Uri" and "StartTimestamp". The task reads the root
 * element's name and rebuilds the static RSS_TAGS map with the element names of that format. It
 * then descends rss, channel, item for RSS, or feed, entry for Atom, and sends each child element
 * through putRssElementInBundle. The list is returned under "RssArrayList", which syncTaskData
 * reads back into mRssItemBundleList. RSS_TAGS is static, so every instance sees the map of the
 * most recently started parse.
 */
package com.brivalor.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.data.RssItemBundle;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("UseSparseArrays")
abstract public class RssParser extends XmlParser {
	/**
	 * Maps the XML_MAP_* keys of RssParserTask to element names for the current format. It stays
	 * null until setRssType first runs, so every lookup depends on that call coming first.
	 */
	protected static Map<Integer, String> RSS_TAGS;

	/**
	 * Can hold null, because the readers return null instead of a list when the task is already
	 * cancelled.
	 */
	protected ArrayList<Bundle> mRssItemBundleList;

    protected static enum RSS_TYPE { RSS, ATOM };

	public RssParser(Context context) {
		super(context);
	}

	@Override
	protected void syncTaskData(Bundle parsedData) {
		// The key must match the one doInBackgroundXmlParse uses when it stores the list.
		mRssItemBundleList = parsedData.getParcelableArrayList("RssArrayList");
	}

	/**
	 * Only the RSS map stores "rss" under the root key, while the Atom map stores "", so this test
	 * tells the two apart. RSS_TAGS must already be built by setRssType.
	 */
	protected static RSS_TYPE getRssType() {
		return "rss".equalsIgnoreCase(RSS_TAGS.get(RssParserTask.XML_MAP_ROOT)) ? RSS_TYPE.RSS : RSS_TYPE.ATOM;
	}

	/**
	 * The root name is compared ignoring case, so "RSS" selects RSS, while "feed", any other name
	 * or null selects Atom.
	 */
	protected static void setRssType(String xmlRoot) {
		RSS_TAGS = new HashMap<Integer, String>();

		if (xmlRoot != null && xmlRoot.equalsIgnoreCase("rss"))
			fillRssMap();
		else
			fillAtomMap();
	}

	/**
	 * In RSS the short description comes from media:description and the long one from description,
	 * the link is element text and guid is the entry id.
	 */
	private static void fillRssMap() {
		RSS_TAGS.put(RssParserTask.XML_MAP_ROOT, "rss");
		RSS_TAGS.put(RssParserTask.XML_MAP_CHANNEL, "channel");
		RSS_TAGS.put(RssParserTask.XML_MAP_ITEM, "item");
		RSS_TAGS.put(RssParserTask.XML_MAP_TITLE, "title");
		RSS_TAGS.put(RssParserTask.XML_MAP_DESCRIPTION, "media:description");
		RSS_TAGS.put(RssParserTask.XML_MAP_DESCRIPTIONLONG, "description");
		RSS_TAGS.put(RssParserTask.XML_MAP_STARTTIMESTAMP , "pubDate");
		RSS_TAGS.put(RssParserTask.XML_MAP_ID, "link");
		RSS_TAGS.put(RssParserTask.XML_MAP_ENTRY_ID, "guid");
		RSS_TAGS.put(RssParserTask.XML_MAP_AUTHOR, "author");
		RSS_TAGS.put(RssParserTask.XML_MAP_MEDIA, "enclosure");
		RSS_TAGS.put(RssParserTask.XML_MAP_THUMBNAILS, "media:thumbnail");
		RSS_TAGS.put(RssParserTask.XML_MAP_DESCRIPTIONHTML, "media:content");
	}

	/**
	 * The Atom root maps to "" because the feed element is itself the document root, so
	 * readRssFeeds starts on it directly and no wrapper is required.
	 */
	private static void fillAtomMap() {
		RSS_TAGS.put(RssParserTask.XML_MAP_ROOT, "");
		RSS_TAGS.put(RssParserTask.XML_MAP_CHANNEL, "feed");
		RSS_TAGS.put(RssParserTask.XML_MAP_ITEM, "entry");
		RSS_TAGS.put(RssParserTask.XML_MAP_TITLE, "title");
		RSS_TAGS.put(RssParserTask.XML_MAP_DESCRIPTION,	"summary");
		RSS_TAGS.put(RssParserTask.XML_MAP_DESCRIPTIONLONG, "content");
		RSS_TAGS.put(RssParserTask.XML_MAP_STARTTIMESTAMP , "published");
		RSS_TAGS.put(RssParserTask.XML_MAP_ID, "link");
		RSS_TAGS.put(RssParserTask.XML_MAP_ENTRY_ID, "id");
		RSS_TAGS.put(RssParserTask.XML_MAP_AUTHOR, "author");
		RSS_TAGS.put(RssParserTask.XML_MAP_MEDIA, "enclosure");
		RSS_TAGS.put(RssParserTask.XML_MAP_THUMBNAILS, "media:thumbnail");
		RSS_TAGS.put(RssParserTask.XML_MAP_DESCRIPTIONHTML,	"media:content");
	}

	@Override
	protected ParserTask createParserAsyncTask() {
		return new RssParserTask(this);
	}

	/**
	 * Reads the image of a media content element.
	 */
	private static void parseRssItemImage(XmlPullParser parser, Bundle bundle, String elementName) throws XmlPullParserException, IOException {
		// A media:content element becomes the item's "ImageBundle" only when it has a url and
		// medium="image". A later matching element replaces an earlier one, because putBundle
		// overwrites the key.
		parser.require(XmlPullParser.START_TAG, sXmlNamespace, elementName);
		String url = parser.getAttributeValue(null, RssParserTask.ATTRIBUTE_URL);
		String medium = parser.getAttributeValue(null, RssParserTask.ATTRIBUTE_MEDIUM);

		if (url != null && medium != null && medium.equals(RssParserTask.MEDIUM_IMAGE))
			RssParser.putImageInBundle(bundle, "ImageBundle", url);

		// This tag has no useful content. Just skip it.
		skip(parser);

		parser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);
	}

	/**
	 * The attribute is read before skipping, because attributes can only be read while the parser
	 * is on the start tag. The method returns null when the attribute is absent.
	 */
	protected static String getElementAttribute(XmlPullParser parser, String elementName, String attKey) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, sXmlNamespace, elementName);
		String str = parser.getAttributeValue(null, attKey);
		XmlParser.skip(parser);
		parser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);
		return str;
	}



	protected static String[] extractImageUrlFromDescription(String rssItemDescription) {
		String imageUrl = null;
		if (rssItemDescription != null) {
			int imgIdx = rssItemDescription.indexOf("<img");
			boolean imgFound = (imgIdx >= 0);

			while (imgFound) {
				// Try to find the image url
				if (imgFound) {
					int srcIdx = rssItemDescription.indexOf("src=\"", imgIdx);
					int srcEnd = (srcIdx >= 0) ? rssItemDescription.indexOf("\"", srcIdx + "src=\"".length() + 1) : -1;
					if (srcEnd >= 0) {
						// The url starts right after src=" (5 chars). Only the first url found is
						// kept, but every img tag is stripped from the text.
						String imageUrlFound = rssItemDescription.substring(srcIdx + 5, srcEnd);
						if (imageUrlFound != null && imageUrlFound.startsWith("//")) {
							imageUrlFound = "http:" + imageUrlFound;
						}
						
						if (imageUrl == null && imageUrlFound != null) {
							imageUrl = imageUrlFound;
						}
					} else {
						// An img tag without a src still gets removed, because the search for its
						// ">" then starts from the tag itself.
						srcIdx = imgIdx;
					}

					// Search for the end of the img tag
					int imgTagEnd = rssItemDescription.indexOf(">", srcIdx + "src=\"".length() + 1);
					if (imgTagEnd >= 0) {
						// Removes from "<img" through its ">" (or "/>"), so the next indexOf finds
						// the following tag rather than this one.
						rssItemDescription = new StringBuffer(rssItemDescription).delete(imgIdx, imgTagEnd + ">".length()).toString();
					} else {
						// The tag can't be removed, so the same tag would be found again
						break;
					}
				}

				// Search for the next imgTagStart
				imgIdx = rssItemDescription.indexOf("<img");
				imgFound = (imgIdx >= 0);
			}
		}
		return new String[] { imageUrl, rssItemDescription };
	}

	/**
	 * Wraps the url as "Uri" in a variant bundle inside an image bundle. A null url leaves the
	 * target bundle untouched, so callers can pass attribute values without checking them.
	 */
	protected static void putImageInBundle(Bundle bundle, String imageKey, String imageUrl) {
		if (imageUrl != null) {
			Bundle imageVariantBundle = new Bundle();
			imageVariantBundle.putParcelable("Uri", Uri.parse(imageUrl));

			Bundle imageBundle = new Bundle();
			ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
			bundle.putBundle(imageKey, imageBundle);
		}
	}

	/**
	 * The XML_MAP_* values are only keys into RSS_TAGS, so they only need to be distinct. mRssType
	 * and mSimpleDateFormat are set in doInBackgroundXmlParse before any item is read, and every
	 * item relies on them.
	 */
	protected static class RssParserTask extends XmlParserTask {
		protected static final int XML_MAP_ROOT				  = 1;
		protected static final int XML_MAP_CHANNEL			  = 2;
		protected static final int XML_MAP_ITEM				  = 3;
		protected static final int XML_MAP_TITLE			  = 4;
		protected static final int XML_MAP_DESCRIPTION		  = 5;
		protected static final int XML_MAP_DESCRIPTIONLONG    = 6;
		protected static final int XML_MAP_STARTTIMESTAMP 	  = 7;
		protected static final int XML_MAP_ID				  = 8;
		protected static final int XML_MAP_ENTRY_ID			  = 9;
		protected static final int XML_MAP_AUTHOR			  = 10;
		protected static final int XML_MAP_MEDIA 			  = 11;
		protected static final int XML_MAP_THUMBNAILS		  = 12;
		protected static final int XML_MAP_DESCRIPTIONHTML	  = 13;

		private static final String ATTRIBUTE_URL    = "url";
		private static final String ATTRIBUTE_MEDIUM = "medium";
		private static final String MEDIUM_IMAGE     = "image";
		/**
		 * Holds the result of extractImageUrlFromDescription only while one long description is
		 * being handled, and is cleared right after.
		 */
		String[] extractedItemInfo;
		RSS_TYPE mRssType;
		SimpleDateFormat mSimpleDateFormat;
		/**
		 * Becomes true at the first item that has a "ThumbnailImageBundle" and never goes back to
		 * false within this task.
		 */
		boolean mHasAtLeastOneThumbnail;

		public RssParserTask(Parser parser) {
			super(parser);
		}

		@Override
		protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
			// Parse the root tag to determine the format of the xml.
			setXmlFormatType(parser);

			mRssType = getRssType();
			// Atom dates are parsed as "2020-01-02T03:04:05.000+0000": rssFeedTimestamp brings the
			// standard forms ("...T03:04:05Z", "...T03:04:05.000+01:00") to it. Locale.ENGLISH
			// lets the RSS day and month names parse whatever the device locale is.
			String pubDateFormat = (mRssType == RSS_TYPE.ATOM) ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "EEE, dd MMM yyyy HH:mm:ss Z";
			mSimpleDateFormat = new SimpleDateFormat(pubDateFormat, Locale.ENGLISH);

			// Read the feed
			ArrayList<Bundle> rssItemBundleList;
			// An Atom root is already the feed element, whereas RSS must first find channel inside
			// rss.
			if (mRssType == RSS_TYPE.ATOM) {
				rssItemBundleList = readRssFeeds(parser);
			} else {
				rssItemBundleList = readChannel(parser);
			}

			Bundle data = new Bundle();
			data.putParcelableArrayList("RssArrayList", rssItemBundleList);

			return data;
		}

		private void setXmlFormatType(XmlPullParser parser) throws XmlPullParserException, IOException {
			String xmlRoot = parser.getName();
			RssParser.setRssType(xmlRoot);
		}

		private ArrayList<Bundle> readChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
			ArrayList<Bundle> rssItemBundleList = null;

			// When the task is cancelled, null is returned and nothing is consumed.
			if (!isCancelled()) {
				rssItemBundleList = new ArrayList<Bundle>();
				parser.require(XmlPullParser.START_TAG, XmlParser.sXmlNamespace, RSS_TAGS.get(XML_MAP_ROOT));

				// Every child is consumed whole, by a nested reader or by skip, so the first
				// END_TAG seen here closes the root element.
				while (parser.next() != parser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						if (tagName != null && tagName.equals(RSS_TAGS.get(XML_MAP_CHANNEL))) {
							// If the root holds several channels, the items of the last channel
							// replace the earlier ones.
							rssItemBundleList = readRssFeeds(parser);
						} else {
							XmlParser.skip(parser);
						}
					}
				}
			}

			return rssItemBundleList;
		}

		private ArrayList<Bundle> readRssFeeds(XmlPullParser parser) throws XmlPullParserException, IOException {
			ArrayList<Bundle> rssItemBundleList = null;

			if (!isCancelled()) {
				rssItemBundleList = new ArrayList<Bundle>();
				parser.require(XmlPullParser.START_TAG, XmlParser.sXmlNamespace, RSS_TAGS.get(XML_MAP_CHANNEL));

				while (parser.next() != parser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						if (tagName != null && tagName.equals(RSS_TAGS.get(XML_MAP_ITEM))) {
							Bundle rssItemBundle = readRssFeedItem(parser);
							rssItemBundleList.add(rssItemBundle);
						} else {
							// Channel-level elements such as the feed's own title are skipped, so
							// only items reach the list.
							XmlParser.skip(parser);
						}
					}
				}
			}

			return rssItemBundleList;
		}

		/**
		 * The long description is handled here rather than in putRssElementInBundle, because its
		 * image url has to be kept until the whole item has been read.
		 */
		private Bundle readRssFeedItem(XmlPullParser parser) throws XmlPullParserException, IOException {
			Bundle rssItemBundle = null;
			String imgUrlFromDescription = null;

			if (!isCancelled()) {
				rssItemBundle = new Bundle();
				parser.require(XmlPullParser.START_TAG, XmlParser.sXmlNamespace, RSS_TAGS.get(XML_MAP_ITEM));

				while (parser.next() != parser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						if (tagName != null) {
							if (tagName.equals(RSS_TAGS.get(XML_MAP_DESCRIPTIONLONG))) {
								extractedItemInfo = extractImageUrlFromDescription(XmlParser.readText(parser));
						        imgUrlFromDescription = extractedItemInfo[0];
								String description = extractedItemInfo[1];
						        rssItemBundle.putString("DesciptionLong", description);
						        extractedItemInfo = null;
								
							} else {
								putRssElementInBundle(parser, rssItemBundle, tagName);
							}
						}
					}
				}

				// If not already defined, add the image parsed from the description
				if (rssItemBundle.getBundle("ImageBundle") == null && imgUrlFromDescription != null) {
					RssParser.putImageInBundle(rssItemBundle, "ImageBundle", imgUrlFromDescription);
				}

				RssItemBundle.normalise(rssItemBundle);

				// Once the flag is true, later items skip this check.
				if (!mHasAtLeastOneThumbnail) {
					mHasAtLeastOneThumbnail = (rssItemBundle.getBundle("ThumbnailImageBundle") != null);
				}
			}

			return rssItemBundle;
		}

		/**
		 * Element names are looked up in the map of the current format, so "title" matches in both
		 * formats, while "summary" only matches in Atom. A repeated element overwrites the earlier
		 * value. The final branch skips unknown elements so the caller's loop stays at item level.
		 */
		protected void putRssElementInBundle(XmlPullParser parser, Bundle bundle, String elementName) throws XmlPullParserException, IOException {
			if (elementName.equals(RSS_TAGS.get(XML_MAP_TITLE))) {
				String title = XmlParser.readText(parser);
				bundle.putString("Title", title);

			} else if (elementName.equals(RSS_TAGS.get(XML_MAP_ID))) {
				String uri;
				if (mRssType != RSS_TYPE.ATOM) {
					uri = XmlParser.readText(parser);
				} else {
					// Atom keeps the link in the href attribute, whereas RSS keeps it as element
					// text. The entry's own page is its alternate link (no rel, or "alternate").
					String rel = parser.getAttributeValue(null, "rel");
					uri = RssParser.getElementAttribute(parser, elementName, "href");
					if (rel != null && !rel.equals("alternate"))
						uri = null;
				}
				if (uri != null)
					bundle.putParcelable("Uri", Uri.parse(uri));

			} else if (elementName.equals(RSS_TAGS.get(XML_MAP_STARTTIMESTAMP))) {
				String rssFeedTimeStamp = XmlParser.readText(parser);
				// A date that can't be parsed is stored as -1.
				bundle.putLong("StartTimestamp", rssFeedTimestamp(rssFeedTimeStamp));

			} else if (elementName.equals(RSS_TAGS.get(XML_MAP_ENTRY_ID))) {
				String id = XmlParser.readText(parser);
				bundle.putString("Id", id);

			} else if (elementName.equals(RSS_TAGS.get(XML_MAP_AUTHOR))) {
				if (mRssType != RSS_TYPE.ATOM) {
					// An RSS author is element text and is stored as a Uri, not as a name.
					bundle.putParcelable("AuthorUri", Uri.parse(XmlParser.readText(parser)));
				} else {
					setAtomRssAuthor(parser, bundle);
				}

			} else if (elementName.equals(RSS_TAGS.get(XML_MAP_THUMBNAILS))) {
				String imageUrl = RssParser.getElementAttribute(parser, elementName, ATTRIBUTE_URL);
				RssParser.putImageInBundle(bundle, "ThumbnailImageBundle", imageUrl);

			} else if (elementName.equals(RSS_TAGS.get(XML_MAP_DESCRIPTION))) {
				String description = XmlParser.readText(parser);
				bundle.putString("Description", description);

			} else if (elementName.equals(RSS_TAGS.get(XML_MAP_DESCRIPTIONHTML))) {
				parseRssItemImage(parser, bundle, elementName);

			} else {
				XmlParser.skip(parser);
			}
		}

		/**
		 * An Atom author is a container whose name, uri, email and gd:image children each go to
		 * their own key. Any other child is skipped.
		 */
		private void setAtomRssAuthor(XmlPullParser parser, Bundle rssItemBundle) throws XmlPullParserException, IOException {
			if (!isCancelled()) {

				parser.require(XmlPullParser.START_TAG, XmlParser.sXmlNamespace, RSS_TAGS.get(XML_MAP_AUTHOR));

				while (parser.next() != parser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						if (tagName != null) {
							if (tagName.equals("name")) {
								String author = XmlParser.readText(parser);
								rssItemBundle.putString("AuthorName", author);
							} else if (tagName.equals("uri")) {
								rssItemBundle.putParcelable("AuthorUri", Uri.parse(XmlParser.readText(parser)));
							} else if (tagName.equals("email")) {
								String authorEmail = XmlParser.readText(parser);
								rssItemBundle.putString("AuthorEmail", authorEmail);
							} else if (tagName.equals("gd:image")) {
								// gd:image holds its url in a src attribute, which
								// getElementAttribute reads before consuming the element.
								String imageUrl = RssParser.getElementAttribute(parser, tagName, "src");
								RssParser.putImageInBundle(rssItemBundle, "AuthorImageBundle", imageUrl);
							} else {
								XmlParser.skip(parser);
							}
						}
					}
				}
			}
		}

		/**
		 * Returns epoch milliseconds, or -1 when the format parse throws ParseException.
		 */
		private long rssFeedTimestamp(String date) {
			long timestamp = -1;
			try {
				if (mRssType == RSS_TYPE.ATOM) {
					// Milliseconds are optional, and the offset is "Z" or "+hh:mm"
					date = date.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)(?!\\.)", "$1.000")
							.replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
				}
				timestamp = mSimpleDateFormat.parse(date).getTime();
			} catch (ParseException e) {
			}
			return timestamp;
		}
	}
}
