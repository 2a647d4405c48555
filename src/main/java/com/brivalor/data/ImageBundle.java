/*
 * Stores an image as a list of size variants under one key and picks the variant that best fits a
 * wanted width or height. addImageVariant appends to the list and creates it on first use. Both
 * public lookups share one search that prefers an exact match, then the nearest larger variant,
 * then the nearest smaller one. normalize only tags the type and syncs the Id hash.
 */
package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Get information about an image and some of its variants.
 */
public abstract class ImageBundle extends TdBundle {
    public final static String TAG = ImageBundle.class.getSimpleName();

    public static void addImageVariant(Bundle imageBundle, Bundle imageVariantBundle) {
        // Null or empty variant bundles are ignored, so this method never adds an empty entry to
        // the list.
        if (imageBundle != null && imageVariantBundle != null && !imageVariantBundle.isEmpty()) {
            ArrayList<Bundle> imageVariantArray = imageBundle.getParcelableArrayList("ImageVariantBundleArray");
            if (imageVariantArray == null) {
                imageVariantArray = new ArrayList<>();
                imageBundle.putParcelableArrayList("ImageVariantBundleArray", imageVariantArray);
            }
            imageVariantArray.add(imageVariantBundle);
        }
    }


    /**
     * Get ImageVariant from a size width.
     */
    public static Bundle getImageVariantFromWidth(Bundle imageBundle, int size) {
        return getImageVariant(imageBundle, size, true);
    }


    /**
     * Get ImageVariant from a size height.
     */
    public static Bundle getImageVariantFromHeight(Bundle imageBundle, int size) {
        return getImageVariant(imageBundle, size, false);
    }


    /**
     * Get the best ImageVariant for a given size.
     */
    private static Bundle getImageVariant(Bundle imageBundle, int size, boolean fromWidth) {
        Assert.assertTrue(size > 0);
        Bundle bestImageVariant = null;

        if (imageBundle != null) {
            ArrayList<Bundle> imageVariantArray = imageBundle.getParcelableArrayList("ImageVariantBundleArray");
            if (imageVariantArray != null) {

                // A single variant is returned whatever its size; an empty list leaves the result
                // null.
                if (imageVariantArray.size() == 1) {
                    bestImageVariant = imageVariantArray.get(0);
                } else {
                    // Negative deltas track the closest smaller variant, which has the largest
                    // delta below zero; positive deltas track the closest larger variant. A
                    // variant without the dimension reads as 0 and so counts as smaller.
                    int lowestSmallerDelta = Integer.MIN_VALUE;
                    int lowestLargerDelta = Integer.MAX_VALUE;

                    Bundle bestSmallerImageVariant = null;
                    Bundle bestLargerImageVariant = null;

                    for (Bundle imageVariant : imageVariantArray) {
                        // Null entries in the list are skipped.
                        if (imageVariant != null) {
                            String dimensionKey = fromWidth ? "Width" : "Height";
                            int delta = imageVariant.getInt(dimensionKey) - size;

                            if (delta < 0) {
                                if (delta > lowestSmallerDelta) {
                                    lowestSmallerDelta = delta;
                                    bestSmallerImageVariant = imageVariant;
                                }
                            } else if (delta > 0) {
                                if (delta < lowestLargerDelta) {
                                    lowestLargerDelta = delta;
                                    bestLargerImageVariant = imageVariant;
                                }
                            } else {
                                // Exact size, no need to search further
                                bestImageVariant = imageVariant;
                                break;
                            }
                        }
                    }

                    // For width 250 with variants of 100, 300 and 600, the deltas are -150, 50 and
                    // 350, so 300 is chosen. For width 700 every variant is smaller, and 600 wins
                    // with delta -100.
                    if (bestImageVariant == null) {
                        // Prefer a large image so it can be rescaled
                        bestImageVariant = bestLargerImageVariant != null ? bestLargerImageVariant : bestSmallerImageVariant;
                    }
                }
            }
        }

        return bestImageVariant;
    }


    public static void normalize(Bundle imageBundle) {
        if (imageBundle != null) {
            imageBundle.putString("BundleType", TAG);

            TdBundle.syncIdHash(imageBundle);
        }
    }

}
