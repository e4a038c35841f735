/**
 * Lazily built cache of Animation objects, split into seven ranges, each pairing a slot array with
 * a same-indexed path array.
 */
public final class ImageCache {
    Animation[] imageSlots2;
    String[] imagePaths2;
    Animation[] imageSlots1;
    String[] imagePaths1;
    Animation[] imageSlots0;
    String[] imagePaths0;
    Animation[] imageSlots3;
    String[] imagePaths3;
    Animation[] imageSlots5;
    String[] imagePaths5;
    Animation[] imageSlots4;
    String[] imagePaths4;
    Animation[] imageSlots6;
    String[] imagePaths6;

    public ImageCache(GameCore game2) {
    }

    /**
     * Returns the cached Animation for id in the given range, building it from its path on first
     * use; an unknown range gives null.
     */
    public final Animation getImage(int id, int range) {
        switch (range) {
            case 0:
                // Only range 0 checks the upper bound; in other ranges an id past the end throws
                // ArrayIndexOutOfBoundsException, and a negative id throws in every range.
                if (id >= imageSlots0.length) {
                    return null;
                }
                if (imageSlots0[id] == null) {
                    // Slot and path arrays must be the same length, since the path is read at the
                    // same index as the slot.
                    imageSlots0[id] = new Animation(imagePaths0[id]);
                }
                return imageSlots0[id];
            case 1:
                if (imageSlots1[id] == null) {
                    imageSlots1[id] = new Animation(imagePaths1[id]);
                }
                return imageSlots1[id];
            case 2:
                if (imageSlots2[id] == null) {
                    imageSlots2[id] = new Animation(imagePaths2[id]);
                }
                return imageSlots2[id];
            case 3:
                if (imageSlots3[id] == null) {
                    imageSlots3[id] = new Animation(imagePaths3[id]);
                }
                return imageSlots3[id];
            case 4:
                if (imageSlots4[id] == null) {
                    imageSlots4[id] = new Animation(imagePaths4[id]);
                }
                return imageSlots4[id];
            case 5:
                if (imageSlots5[id] == null) {
                    imageSlots5[id] = new Animation(imagePaths5[id]);
                }
                return imageSlots5[id];
            case 6:
                if (imageSlots6[id] == null) {
                    imageSlots6[id] = new Animation(imagePaths6[id]);
                }
                return imageSlots6[id];
            default:
                return null;
        }
    }

    /**
     * Releases every cached Animation and clears its slot so the next getImage call rebuilds it.
     */
    public final void releaseImages() {
        for (int i = 0; i < this.imageSlots1.length; i++) {
            if (this.imageSlots1[i] != null) {
                Animation.release(this.imageSlots1[i]);
            }
            this.imageSlots1[i] = null;
        }
        for (int i7 = 0; i7 < this.imageSlots3.length; i7++) {
            if (this.imageSlots3[i7] != null) {
                Animation.release(this.imageSlots3[i7]);
            }
            this.imageSlots3[i7] = null;
        }
        for (int i2 = 0; i2 < this.imageSlots0.length; i2++) {
            if (this.imageSlots0[i2] != null) {
                Animation.release(this.imageSlots0[i2]);
            }
            this.imageSlots0[i2] = null;
        }
        for (int i3 = 0; i3 < this.imageSlots5.length; i3++) {
            if (this.imageSlots5[i3] != null) {
                Animation.release(this.imageSlots5[i3]);
            }
            this.imageSlots5[i3] = null;
        }
        for (int i4 = 0; i4 < this.imageSlots2.length; i4++) {
            if (this.imageSlots2[i4] != null) {
                Animation.release(this.imageSlots2[i4]);
            }
            this.imageSlots2[i4] = null;
        }
        for (int i5 = 0; i5 < this.imageSlots4.length; i5++) {
            if (this.imageSlots4[i5] != null) {
                Animation.release(this.imageSlots4[i5]);
            }
            this.imageSlots4[i5] = null;
        }
        for (int i6 = 0; i6 < this.imageSlots6.length; i6++) {
            if (this.imageSlots6[i6] != null) {
                Animation.release(this.imageSlots6[i6]);
            }
            this.imageSlots6[i6] = null;
        }
    }

    static String[] parseCountedList(String strData, String sectionKey, String[] paths) {
        int keyIdx = strData.indexOf(sectionKey + "Count=", 0);
        if (keyIdx == -1) {
            return null;
        }
        // Lines must end in CRLF; a bare LF makes indexOf return -1 and substring throws.
        int lineEnd = strData.indexOf("\r\n", keyIdx);
        int count = Integer.parseInt(strData.substring(strData.indexOf("=", keyIdx) + 1, lineEnd));
        if (count == 0) {
            return null;
        }
        String[] aniPaths = new String[count];
        for (int i = 0; i < count; i++) {
            // Each search starts from the previous line end, so entries are taken in file order.
            // With N=2, the first two "@ani=" lines after the count line are read, even if they
            // belong to a later section.
            int valueStart = strData.indexOf("=", strData.indexOf("@ani=", lineEnd));
            lineEnd = strData.indexOf("\r\n", valueStart);
            aniPaths[i] = strData.substring(valueStart + 1, lineEnd);
        }
        return aniPaths;
    }
}
