/*
 * Stand-in for the native PDF library vmtvect behind VectQ (a renderer, not to be had here): a
 * Robolectric shadow of VectQ's native methods that hands the work on to Apache PDFBox. Page
 * sizes and link rectangles are in page units (points) from the top-left corner.
 */
package vectq;

import android.graphics.Bitmap;

import au.com.ralnovel.core.LinkInfo;
import au.com.ralnovel.core.LinkInfoExternal;
import au.com.ralnovel.core.LinkInfoInternal;
import au.com.ralnovel.core.OutlineItem;
import au.com.ralnovel.core.VectQ;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow that serves VectQ's methods from Apache PDFBox, with openFile loading the
 * document and renderer (1 on success, 0 on IOException) that every later call reads. The size and
 * drawing methods use the page last set by gotoPageInternal, so that call must come first.
 * drawPage fills a white RGB image, shifts it by the patch offset, scales by page size over crop
 * box and copies the pixels into the bitmap. Links and outline entries become the app's types with
 * zero-based page indices, and links with no resolvable page are dropped. Cookies only count up,
 * and abortCookie and destroyCookie do nothing.
 */
@Implements(VectQ.class)
public class ShadowVectQ {
    private PDDocument document;
    private PDFRenderer renderer;
    private int currentPage;
    private long nextCookie = 1;

    @Implementation
    protected long openFile(String filename) {
        try {
            document = Loader.loadPDF(new File(filename));
            renderer = new PDFRenderer(document);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected int countPagesInternal() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected void gotoPageInternal(int page) {
        currentPage = page;
    }

    @Implementation
    protected float getPageWidth() {
        return document.getPage(currentPage).getCropBox().getWidth();
    }

    @Implementation
    protected float getPageHeight() {
        return document.getPage(currentPage).getCropBox().getHeight();
    }

    @Implementation
    protected String fileFormatInternal() {
        return "PDF " + document.getVersion();
    }

    @Implementation
    protected boolean isUnencryptedPDFInternal() {
        return !document.isEncrypted();
    }

    @Implementation
    protected synchronized long createCookie() {
        return nextCookie++;
    }

    @Implementation
    protected void destroyCookie(long cookie) {
    }

    @Implementation
    protected void abortCookie(long cookie) {
    }

    @Implementation
    protected void destroying() {
        try {
            document.close();
        } catch (IOException e) {
            // nothing is left to release
        }
    }

    /** Renders the patch (patchX, patchY, patchW, patchH) of the current page drawn at pageW x pageH. */
    @Implementation
    protected void drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH,
                            long cookiePtr) {
        PDRectangle box = document.getPage(currentPage).getCropBox();
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, patchW, patchH);
        graphics.translate(-patchX, -patchY);
        try {
            renderer.renderPageToGraphics(currentPage, graphics, pageW / box.getWidth(), pageH / box.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to render page " + currentPage, e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    @Implementation
    protected LinkInfo[] getPageLinksInternal(int page) {
        List<LinkInfo> links = new ArrayList<>();
        PDPage pdPage = document.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        try {
            for (PDAnnotation annotation : pdPage.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                float l = r.getLowerLeftX() - box.getLowerLeftX();
                float t = box.getUpperRightY() - r.getUpperRightY();
                float rt = r.getUpperRightX() - box.getLowerLeftX();
                float b = box.getUpperRightY() - r.getLowerLeftY();
                PDAction action = link.getAction();
                PDDestination destination = action instanceof PDActionGoTo
                        ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                if (action instanceof PDActionURI) {
                    links.add(new LinkInfoExternal(l, t, rt, b, ((PDActionURI) action).getURI()));
                } else if (destination != null) {
                    int target = pageOf(destination);
                    if (target >= 0) {
                        links.add(new LinkInfoInternal(l, t, rt, b, target));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read links of page " + page, e);
        }
        return links.toArray(new LinkInfo[0]);
    }

    @Implementation
    protected OutlineItem[] getOutlineInternal() {
        if (document.getDocumentCatalog().getDocumentOutline() == null) {
            return null;
        }
        List<OutlineItem> items = new ArrayList<>();
        try {
            addOutline(document.getDocumentCatalog().getDocumentOutline(), 1, items);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read the outline", e);
        }
        return items.isEmpty() ? null : items.toArray(new OutlineItem[0]);
    }

    private void addOutline(PDOutlineNode node, int level, List<OutlineItem> items) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDPage target = item.findDestinationPage(document);
            items.add(new OutlineItem(level, item.getTitle(), target == null ? 0 : document.getPages().indexOf(target)));
            addOutline(item, level + 1, items);
        }
    }

    private int pageOf(PDDestination destination) throws IOException {
        if (destination instanceof PDNamedDestination) {
            destination = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        if (destination instanceof PDPageDestination) {
            PDPageDestination pageDestination = (PDPageDestination) destination;
            return pageDestination.getPage() != null
                    ? document.getPages().indexOf(pageDestination.getPage()) : pageDestination.getPageNumber();
        }
        return -1;
    }
}
