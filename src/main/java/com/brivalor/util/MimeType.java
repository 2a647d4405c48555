package com.brivalor.util;

/**
 * Mime type helper.
 */
public enum MimeType
{
    /**
     * These toString values are the mime strings used by the lookups below and by the intents;
     * changing one changes matching.
     */
    AUDIO {
        @Override
        public String toString()
        {
            return "audio/*";
        }
    },

    AUDIO_AAC {
        @Override
        public String toString()
        {
            return "audio/aac";
        }
    },

    AUDIO_MPEG {
        @Override
        public String toString()
        {
            return "audio/mpeg";
        }
    },

    IMAGE {
        @Override
        public String toString()
        {
            return "image/*";
        }
    },

    IMAGE_GIF {
        @Override
        public String toString()
        {
            return "image/gif";
        }
    },

    IMAGE_JPEG {
        @Override
        public String toString()
        {
            return "image/jpeg";
        }
    },

    IMAGE_PNG {
        @Override
        public String toString()
        {
            return "image/png";
        }
    },

    VIDEO {
        @Override
        public String toString()
        {
            return "video/*";
        }
    },

    VIDEO_FLASH {
        @Override
        public String toString()
        {
            return "application/x-shockwave-flash";
        }
    },

    VIDEO_FLV {
        @Override
        public String toString()
        {
            return "video/x-flv";
        }
    },

    VIDEO_MP4 {
        @Override
        public String toString()
        {
            return "video/mp4";
        }
    };


    /**
     * Returns the generic version of the mime type.
     *
     * Example:
     * VIDEO_FLV becomes VIDEO ("video/*")
     */
    public MimeType getGenericType()
    {
        return strToGenericMimeType(toString());
    }


    /**
     * Converts a string into a generic MimeType.
     *
     * Example:
     * "video/x-flv" becomes VIDEO because it's the only one in the list matching "video/*".
     */
    public static MimeType strToGenericMimeType(String mimeType)
    {
        // Build a generic type with the given mime type
        int slashIdx = mimeType.indexOf('/');

        // mimeType must not be null. A string without a slash, such as "audio", gives null.
        if (slashIdx != -1)
        {
            String genericTypeStr = mimeType.substring(0, slashIdx + 1) + "*";

            // Search the generic type in the mime type list
            for (MimeType mime : values())
            {
                if (mime.toString().equalsIgnoreCase(genericTypeStr))
                    return mime;
            }
        }

        return null;
    }


    /**
     * Tries an exact match first, ignoring case, then falls back to the wildcard type, so
     * "video/webm" gives VIDEO. Null or empty input gives null.
     */
    public static MimeType strToMimeType(String mime)
    {
        if (!StringUtil.isNullOrEmpty(mime))
        {
            for (MimeType mimeType : values())
            {
                if (mimeType.toString().equalsIgnoreCase(mime))
                    return mimeType;
            }

            return strToGenericMimeType(mime);
        }
        else
            return null;
    }
}
