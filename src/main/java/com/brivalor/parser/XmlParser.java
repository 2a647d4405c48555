/*
 * Base for parsers that read XML. Its task opens the content with an XmlPullParser with namespace
 * processing off, moves to the root start tag, and passes the parser to the subclass's
 * doInBackgroundXmlParse. It then marks the returned bundle as successful. Static helpers read
 * text, integer and Uri element content and skip whole subtrees, each moving the same pull parser
 * forward.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import com.brivalor.util.Assert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Parser for XML format. */
public abstract class XmlParser extends Parser {
    /**
     * Null fits the namespace processing that doInBackgroundParse turns off.
     */
    protected static final String sXmlNamespace = null;    // No namespace


    public XmlParser(Context context) {
        super(context);
    }

    /** Helper function to read an integer in an XmlPullParser. */
    public static int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = readText(parser);
        // An empty element gives "", which makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(text);
    }

    /** Helper function to read a text in a XmlPullParser. */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Must be called with the parser on a start tag; it reads one event past it.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves on to the element's end tag. If the element had no text, "" is returned and
            // the parser stays where next() left it.
            parser.nextTag();
        }
        return result.trim();
    }

    /** Helper function to read a Uri in an XmlPullParser. */
    public static Uri readUri(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = readText(parser);
        return Uri.parse(text);
    }


    /** Skip a sub document. */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must start on a START_TAG, and stops on its matching END_TAG.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // For <a><b/></a> starting at <a>: <b> raises the depth to 2, </b> lowers it to 1, and
        // </a> lowers it to 0, which ends the loop.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    protected static abstract class XmlParserTask extends Parser.ParserTask {

        public XmlParserTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundParse(Object... arg) {
            Bundle dataBundle = null;
            FileInputStream in = null;

            try {
                // Create the pull parser
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

                // A content file takes precedence over a content string when both are set.
                if (mContentFile != null) {
                    in = new FileInputStream(mContentFile);
                    parser.setInput(in, null);
                }
                else if (mContentStr != null) {
                    parser.setInput(new StringReader(mContentStr));
                }
                else {
                    Assert.fail(getTag());
                }

                // Moves past the prolog to the root start tag, where doInBackgroundXmlParse
                // expects to begin.
                parser.nextTag();

                // Call the derived class implementation
                dataBundle = doInBackgroundXmlParse(parser);

                // Mark the result as successful
                dataBundle.putSerializable(KEY_ENUM_RESULT, Result.SUCCESS);
            }
            catch (XmlPullParserException e) {
                // Parse, I/O and unexpected exceptions all become the bundle that onException
                // returns.
                dataBundle = onException(e);
            }
            catch (IOException e) {
                dataBundle = onException(e);
            }
            catch (Exception e) {
                Assert.fail(getTag(), "Exception: " + e);
                dataBundle = onException(e);
            }
            finally {
                // The file stream is closed on every path, whether parsing succeeded or threw.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException ex) {
                        Assert.fail(getTag(), ex);
                    }
                }
            }
            return dataBundle;
        }

        /** Derived class implementation of doInBackgroundParse(). */
        protected abstract Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException;
    }
}
