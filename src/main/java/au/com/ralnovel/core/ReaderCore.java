/*
 * Opens an issue document through the native VectQ base and serves its pages, links and the side
 * files stored beside it. One static instance is kept: createInstance replaces it, getInstance
 * returns it or throws, and destroyInstance drops it. Paths for thumbnails, page images, slide
 * shows, masks, video and HTML all start from the directory that holds the document. In
 * DOUBLE_PAGES mode, page numbers become spread numbers: spread 0 shows document page 0 on the
 * right half, and spread k shows pages 2k-1 and 2k. countPages, getPageSize, drawLqPage, drawPage
 * and getPageLinks all apply this same mapping, and drawLqPage falls back to native rendering
 * through drawPage.
 */
package au.com.ralnovel.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.SparseArray;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderCore extends VectQ {

    public static final float DOUBLE_TAP_SCALE = 2.0f;
    public static final float MIN_SCALE = 1.0f;
    public static final float MAX_SCALE = 4.0f;

    public static final OverlayType[] DEFAULT_HIGHLIGHT_OVERLAYS = {OverlayType.HTTP, OverlayType.HTTPS, OverlayType.MAIL};

    /**
     * Default subfolders under the issue directory. The thumbnail mask's first group captures the
     * page number that is used for sorting.
     */
    private static final String MEDIAS_DIR = "/media/";
    private static final String THUMBNAILS_DIR = "/pages/";
    private static final String THUMBNAILS_MASK = "(\\d+)-thumb.*";

    /**
     * Starts in single-page mode. Every page-indexed method below reads this on each call, so
     * changing it changes page numbering at once.
     */
    private PageMode mPageMode = PageMode.WHOLE_PAGE;

    private final String mIssueTitle;
    private final String mIssueName;
    private final String mIssuePath;
    private final String mIssueDirPath;
    private final String mMediaDir;
    private final String mThumbnailsDir;
    private final String mThumbnailsMask;

    /**
     * Read by getInstance and replaced on each createInstance, with no lock guarding it.
     */
    private static ReaderCore instance = null;

    /**
     * Opens the native document first through super(path), so a bad file throws before any field
     * is set. The path must contain a separator and a dot after it, or substring throws. For
     * /data/x/issue7.pdf, the directory is /data/x and the name is issue7.
     */
    private ReaderCore(String path, String title, String mediaDir, String thumbnailsDir, String thumbnailsMask) throws Exception {
        super(path);
        mIssueTitle = title;
        mIssuePath = path;
        mIssueDirPath = path.substring(0, path.lastIndexOf(File.separator));
        mIssueName = path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf('.'));
        mMediaDir = mediaDir;
        mThumbnailsDir = thumbnailsDir;
        mThumbnailsMask = thumbnailsMask;
    }

    private ReaderCore(String path, String title) throws Exception {
        this(path, title, MEDIAS_DIR, THUMBNAILS_DIR, THUMBNAILS_MASK);
    }

    /**
     * Replaces any earlier instance without closing that instance's native document.
     */
    public static ReaderCore createInstance(String path, String title) throws Exception {
        instance = new ReaderCore(path, title);
        return instance;
    }

    public static ReaderCore createInstance(String path, String title, String mediaDir, String thumbnailsDir, String thumbnailsMask) throws Exception {
        instance = new ReaderCore(path, title, mediaDir, thumbnailsDir, thumbnailsMask);
        return instance;
    }

    /**
     * Only clears the static reference; the native document is released through onDestroy.
     */
    public static void destroyInstance() {
        instance = null;
    }

    public static ReaderCore getInstance() {
        if (null == instance) {
            throw new IllegalStateException("Instance not created.");
        } else {
            return instance;
        }
    }

    public String getIssueTitle() {
        return mIssueTitle;
    }

    public String getIssueName() {
        return mIssueName;
    }

    public String getIssuePath() {
        return mIssuePath;
    }

    /**
     * Lists the files in the thumbnails folder whose whole name matches the mask, then sorts them
     * by the number in the first group. This puts 10-thumb.png after 9-thumb.png rather than
     * between 1 and 2 as a text sort would. A missing folder makes listFiles return null, which
     * gives an empty list.
     */
    public List<String> getPageThumbnails() {
        List<String> thumbnails = new ArrayList<String>();

        File dir = new File(mIssueDirPath + mThumbnailsDir);
        File[] thumbs = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches(mThumbnailsMask);
            }
        });

        if (thumbs != null) {
            for (File f : thumbs) {
                thumbnails.add(f.getAbsolutePath());
            }
        }
        Collections.sort(thumbnails, new Comparator<String>() {
            // The comparator runs find on the absolute path, not matches on the name. Paths
            // without a match compare as equal, and a number too large for an int makes
            // Integer.valueOf throw NumberFormatException.
            final Pattern pattern = Pattern.compile(mThumbnailsMask);

            @Override
            public int compare(String lhs, String rhs) {
                final Matcher first = pattern.matcher(lhs);
                final Matcher second = pattern.matcher(rhs);

                if (first.find() && second.find()) {
                    Integer s1 = Integer.valueOf(first.group(1));
                    Integer s2 = Integer.valueOf(second.group(1));
                    return s1.compareTo(s2);
                }
                return 0;
            }
        });

        return thumbnails;
    }

    /**
     * A zero-based page maps to a file in the thumbnails folder named page+1 with any extension,
     * so page 0 looks for 1.jpg, 1.png and so on. If several files match, the first one listFiles
     * returns is used, and that order is unspecified. No match or no folder gives null.
     */
    public String getPageImageUri(final int page) {
        File dir = new File(mIssueDirPath + mThumbnailsDir);
        File[] images = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches((page + 1) + "\\..*");
            }
        });
        if (images == null || images.length == 0) {
            return null;
        }
        return images[0].getAbsolutePath();
    }

    /**
     * Each bookmark is used as an index into the sorted thumbnail list, so it must be below the
     * thumbnail count or List.get throws IndexOutOfBoundsException.
     */
    public SparseArray<String> getBookmarksWithImages(Set<Integer> bookmarks) {
        SparseArray<String> thumbnails = new SparseArray<String>();
        List<String> allImages = getPageThumbnails();

        for (Integer bm : bookmarks) {
            thumbnails.put(bm, allImages.get(bm));
        }
        return thumbnails;
    }

    /**
     * Returns every entry of media/<mediaUrl>/ in listFiles order, with no sorting or filtering. A
     * missing folder yields an empty list.
     */
    public List<String> getSlideShowImages(String mediaUrl) {
        List<String> images = new ArrayList<String>();

        File mediaDir = new File(mIssueDirPath + mMediaDir + mediaUrl + "/");
        File[] imageFiles = mediaDir.listFiles();
        if (imageFiles != null) {
            for (File file : imageFiles) {
                images.add(file.getAbsolutePath());
            }
        }

        return images;
    }

    /**
     * Decodes the mask in two passes. The first reads only the image bounds, from which
     * Helper.calculateInSampleSize picks a subsampling factor for the requested width and height;
     * the second decodes at that factor. maskUrl is resolved under the media folder.
     */
    public Bitmap getOverlayMask(String pageUrl, String maskUrl, int width, int height) throws Exception {
        String path = mIssueDirPath + mMediaDir + maskUrl;

        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, dimensions);
        dimensions.inSampleSize = Helper.calculateInSampleSize(dimensions, new Point(width, height));
        dimensions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, dimensions);
    }

    /**
     * Builds the URI from a plain file path, with no scheme added.
     */
    public Uri getVideo(String url) {
        return Uri.parse(mIssueDirPath + mMediaDir + url);
    }

    /**
     * Returns a file path string, not HTML content.
     */
    public String getHtml(String url) {
        return mIssueDirPath + mMediaDir + url;
    }

    public PageMode getPageMode() {
        return mPageMode;
    }

    /**
     * Takes effect on the next call. Bitmaps or links fetched earlier keep the old page numbering.
     */
    public void setPageMode(PageMode mPageMode) {
        this.mPageMode = mPageMode;
    }

    /**
     * In DOUBLE_PAGES mode this counts spreads as n/2+1. So 5 pages give 3 spreads ([0], [1,2],
     * [3,4]), and 6 pages give 4 ([0], [1,2], [3,4], [5]).
     */
    @Override
    public int countPages() {
        if (PageMode.DOUBLE_PAGES.equals(mPageMode)) {
            return (super.countPages() / 2) + 1;
        } else {
            return super.countPages();
        }
    }

    /**
     * In DOUBLE_PAGES mode this returns a DoublePageSize, whose own x and y hold the combined
     * spread size.
     */
    @Override
    public synchronized PointF getPageSize(int page) {
        if (PageMode.DOUBLE_PAGES.equals(mPageMode)) {
            return getDoublePageSize(page);
        } else {
            return super.getPageSize(page);
        }
    }

    /**
     * Spread 0 holds only document page 0, stored as the right side. Spread k takes page 2k-1 as
     * the left side and page 2k as the right side when it exists. With 6 pages, spread 3 has left
     * page 5 and no right page.
     */
    private DoublePageSize getDoublePageSize(int page) {
        if (page == 0) {
            PointF pageSize = super.getPageSize(page);
            return new DoublePageSize(null, pageSize);
        } else {
            int document_page = page * 2;
            PointF left, right;
            left = super.getPageSize(document_page - 1);
            if (document_page < super.countPages()) {
                right = super.getPageSize(document_page);
                return new DoublePageSize(left, right);
            } else {
                return new DoublePageSize(left, null);
            }
        }
    }

    // Bitmap could be bigger than (width, height)
    private Bitmap getInSampleSizeBitmap(String path, int width, int height) {
        // Same two-pass bounds-then-sample decode as getOverlayMask, applied to any file path.
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, dimensions);
        dimensions.inSampleSize = Helper.calculateInSampleSize(dimensions, new Point(width, height));
        dimensions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, dimensions);
    }

    /**
     * Builds the whole page or spread from prepared page images. When a needed image is missing,
     * it frees the spread bitmap and falls back to drawPage, which renders patchInfo.patch
     * natively instead. Otherwise only patchInfo.pageSize is used here.
     */
    public Bitmap drawLqPage(final int page, PatchInfo patchInfo) {

        final Point pageSize = patchInfo.pageSize;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        if (PageMode.DOUBLE_PAGES.equals(mPageMode)) {
            // The spread canvas is the full spread size. The left half runs from 0 to width, and
            // the right half from width to pageSize.x.
            final Bitmap bitmap = Bitmap.createBitmap(pageSize.x, pageSize.y, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final int width = pageSize.x / 2;
            final int height = pageSize.y;

            // Spread 0: the image of page 0 (file 1.*) goes into the right half, and the left half
            // stays transparent.
            if (0 == page) {
                String image1 = getPageImageUri(page);
                if (image1 != null && !image1.isEmpty()) {
                    Bitmap bmp1 = getInSampleSizeBitmap(image1, pageSize.x, height);
                    canvas.drawBitmap(bmp1, new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight()), new Rect(width, 0, pageSize.x, height), paint);
                    bmp1.recycle();
                } else {
                    bitmap.recycle();
                    return drawPage(page, patchInfo);
                }
            } else if ((page * 2) == super.countPages()) {
                // The last spread of an even page count holds only the final page, 2k-1.
                String image2 = getPageImageUri((page * 2) - 1);
                // Drawn into the left half; the right half stays transparent.
                if (image2 != null && !image2.isEmpty()) {
                    Bitmap bmp2 = getInSampleSizeBitmap(image2, pageSize.x, height);
                    canvas.drawBitmap(bmp2, new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight()), new Rect(0, 0, width, height), paint);
                    bmp2.recycle();
                } else {
                    bitmap.recycle();
                    return drawPage(page, patchInfo);
                }
            } else {
                // Full spread: page 2k-1 goes left and page 2k goes right. If either image is
                // missing, the whole spread is rendered natively rather than mixing the two
                // sources.
                String image1 = getPageImageUri((page * 2) - 1);
                String image2 = getPageImageUri((page * 2));
                if (image1 == null || image1.isEmpty() || image2 == null || image2.isEmpty()) {
                    bitmap.recycle();
                    return drawPage(page, patchInfo);
                } else {
                    // Each image is decoded, drawn and recycled before the next one, so only one
                    // decoded page is held at a time. The src and dst rects are reused.
                    Bitmap bmp1 = getInSampleSizeBitmap(image1, pageSize.x, height);
                    Rect src = new Rect(0, 0, bmp1.getWidth(), bmp1.getHeight());
                    Rect dst = new Rect(0, 0, width, height);
                    canvas.drawBitmap(bmp1, src, dst, paint);
                    bmp1.recycle();
                    Bitmap bmp2 = getInSampleSizeBitmap(image2, pageSize.x, height);
                    src.set(0, 0, bmp2.getWidth(), bmp2.getHeight());
                    dst.set(width, 0, pageSize.x, height);
                    canvas.drawBitmap(bmp2, src, dst, paint);
                    bmp2.recycle();
                }
            }
            return bitmap;
        } else {
            // Single mode returns the decoded image as it is, possibly larger than pageSize. The
            // spread path instead scales onto a canvas of fixed size.
            String image = getPageImageUri(page);
            if (image != null && !image.isEmpty()) {
                return getInSampleSizeBitmap(image, pageSize.x, pageSize.y);
            } else {
                return drawPage(page, patchInfo);
            }
        }
    }

    /**
     * Renders only the patch rectangle of the page or spread, at the scale given by pageSize, into
     * a bitmap of the patch's size. In spread mode the patch is split at pageSize.x/2: the left
     * part comes from the left document page and the rest from the right page. Each part is
     * rendered into its own bitmap and then copied onto the result.
     */
    synchronized public Bitmap drawPage(final int page, PatchInfo patchInfo) {

        final Rect patch = patchInfo.patch;
        final Point pageSize = patchInfo.pageSize;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        if (PageMode.DOUBLE_PAGES.equals(mPageMode)) {
            final Bitmap bitmap;
            final Canvas canvas;
            final int width = pageSize.x / 2;

            // Odd widths give the extra pixel to the right page, so pageSize.x 1001 gives left 500
            // and right 501.
            final int right_page_width = pageSize.x - width;
            final int left_page_width = width;
            // With pageSize.x 1000 (left 500), patch.left 400 gives overlap 100, and patch.left
            // 600 gives -100.
            final int overlap = Math.min(left_page_width, left_page_width - patch.left);
            final int x1_page_o = 0;
            final int y1_page = 0;
            // width of the patch part lying on the left page
            final int w1_page = (overlap < 0) ? 0 : overlap;
            final int x2_page_o = 0;
            // The patch's offset within the right page when the patch starts on it; patch.left 600
            // gives 100.
            final int x2_page = patch.left - left_page_width;

            bitmap = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            // Spread 0 has only a right page, so only the right-hand part is drawn, at canvas x
            // w1_page.
            if (0 == page) {
                int w2_bitmap = patch.width() - w1_page;
                int h2_bitmap = patch.height();
                if (w2_bitmap > 0) {
                    Bitmap bmp2 = Bitmap.createBitmap(w2_bitmap, h2_bitmap, Bitmap.Config.ARGB_8888);
                    // If the patch starts on the right page, rendering begins at its offset;
                    // otherwise the right part begins at the right page's left edge. Example:
                    // patch.left 400 and width 300 on a 1000-wide spread gives w1_page 100. Then
                    // 200 pixels of the right page, from x 0, land at canvas x 100.
                    int px2_page = (w1_page == 0) ? x2_page : 0;
                    super.drawPage(bmp2, page, right_page_width, pageSize.y, px2_page, patch.top, w2_bitmap, h2_bitmap, new Cookie());
                    canvas.drawBitmap(bmp2, w1_page, y1_page, paint);
                    bmp2.recycle();
                }
            } else if ((page * 2) == super.countPages()) {
                // Last spread of an even page count: only page 2k-1 is drawn, on the left.
                int w1_bitmap = w1_page;
                int h1_bitmap = patch.height();
                if (w1_bitmap > 0) {
                    Bitmap bmp1 = Bitmap.createBitmap(w1_bitmap, h1_bitmap, Bitmap.Config.ARGB_8888);
                    int px1_page = patch.left;
                    super.drawPage(bmp1, (page * 2) - 1, left_page_width, pageSize.y, px1_page, patch.top, w1_bitmap, h1_bitmap, new Cookie());
                    canvas.drawBitmap(bmp1, x1_page_o, y1_page, paint);
                    bmp1.recycle();
                }
            } else {
                // Full spread: the left part comes from page 2k-1 starting at patch.left, and the
                // right part from page 2k. A part with no width is skipped.
                int w1_bitmap = w1_page;
                int h1_bitmap = patch.height();
                if (w1_bitmap > 0) {
                    Bitmap bmp1 = Bitmap.createBitmap(w1_bitmap, h1_bitmap, Bitmap.Config.ARGB_8888);
                    int px1_page = patch.left;
                    super.drawPage(bmp1, (page * 2) - 1, left_page_width, pageSize.y, px1_page, patch.top, w1_bitmap, h1_bitmap, new Cookie());
                    canvas.drawBitmap(bmp1, x1_page_o, y1_page, paint);
                    bmp1.recycle();
                }

                int w2_bitmap = patch.width() - w1_page;
                int h2_bitmap = patch.height();
                if (w2_bitmap > 0) {
                    Bitmap bmp2 = Bitmap.createBitmap(w2_bitmap, h2_bitmap, Bitmap.Config.ARGB_8888);
                    int px2_page = (w1_page == 0) ? x2_page : x2_page_o;
                    super.drawPage(bmp2, (page * 2), right_page_width, pageSize.y, px2_page, patch.top, w2_bitmap, h2_bitmap, new Cookie());
                    canvas.drawBitmap(bmp2, w1_page, y1_page, paint);
                    bmp2.recycle();
                }
            }
            return bitmap;
        } else {
            // Single mode renders the patch straight into the returned bitmap.
            final Bitmap bitmap = Bitmap.createBitmap(patch.width(), patch.height(), Bitmap.Config.ARGB_8888);
            super.drawPage(bitmap, page, pageSize.x, pageSize.y, patch.left, patch.top, patch.width(), patch.height(), new Cookie());
            return bitmap;
        }
    }

    /**
     * In spread mode, links on the right-hand page get offsetX set to the left page's width, so
     * their coordinates line up with the spread; left-page links keep their own. The LinkInfo
     * objects from getPageLinksCore are changed in place.
     */
    public List<LinkInfo> getPageLinks(int page) {

        if (PageMode.DOUBLE_PAGES.equals(mPageMode)) {
            List<LinkInfo> links = new ArrayList<LinkInfo>();
            DoublePageSize size = getDoublePageSize(page);

            // Page 0 sits in the right half, so its links are offset by its own width, which
            // equals the width of the empty left half.
            if (0 == page) {
                LinkInfo[] left = super.getPageLinksCore(page);
                for (LinkInfo link : left) {
                    link.offsetX = size.page2Size.x;
                    links.add(link);
                }
            } else {
                int document_page = page * 2;
                links.addAll(Arrays.asList(super.getPageLinksCore(document_page - 1)));
                if (document_page < super.countPages()) {
                    LinkInfo[] right = super.getPageLinksCore(document_page);
                    for (LinkInfo link : right) {
                        link.offsetX = size.page1Size.x;
                        links.add(link);
                    }
                }
            }
            return links;
        } else {
            // Arrays.asList gives a fixed-size list, unlike the ArrayList returned in spread mode.
            return Arrays.asList(super.getPageLinksCore(page));
        }
    }

    /**
     * Spread size: the widths are added and the height is the taller of the two. A missing side
     * counts as a copy of the present one, so page 0 of 600x800 gives 1200x800. page1Size is the
     * left side and page2Size the right; if both are null, a NullPointerException is thrown.
     */
    private class DoublePageSize extends PointF {
        protected PointF page1Size;
        protected PointF page2Size;

        public DoublePageSize(PointF page1Size, PointF page2Size) {
            this.page1Size = page1Size;
            this.page2Size = page2Size;
            if (page1Size == null) {
                this.set(page2Size.x * 2, page2Size.y);
            } else {
                if (page2Size == null) {
                    this.set(page1Size.x * 2, page1Size.y);
                } else {
                    this.set(page1Size.x + page2Size.x, Math.max(page1Size.y, page2Size.y));
                }
            }
        }
    }
}
