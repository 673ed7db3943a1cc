/*
 * Replaces the PdfDocument natives under Robolectric with recording versions. Creating a document
 * clears the shared static page list. Each finished page appends the texts drawn on its canvas as
 * "(text) Tj" lines, and writing emits a header, one numbered page object per collected entry, and
 * an end marker. A page only appears in the output if its finish ran before nativeWriteTo.
 */
package ir.pritevel.khaneyema;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's native runtime has no PDF backend: PdfDocument's natives return 0 and startPage
 * throws. This stands in for them. Pages are recording canvases, and writeTo writes a plain
 * PDF-shaped file with one "/Type /Page" object per page holding the texts drawn on it.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Static because the page shadow and the document shadow are separate objects and both need
     * it; it holds the pages finished since the last document was created.
     */
    static final List<String> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        pages.clear();
        // Any nonzero handle serves, since none of the methods here read the document argument.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // Hands the page a fresh Canvas's native wrapper, so ShadowCanvas records drawText calls
        // on it; the page size and content rectangle are ignored.
        return new Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    /**
     * Example: pages ["(a) Tj\n", ""] give "%PDF-1.4\n1 0 obj << /Type /Page >>\n(a) Tj\nendobj\n2
     * 0 obj << /Type /Page >>\nendobj\n%%EOF\n"; chunk is not used.
     */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 0; i < pages.size(); i++)
            pdf.append(i + 1).append(" 0 obj << /Type /Page >>\n").append(pages.get(i)).append("endobj\n");
        out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implements(PdfDocument.Page.class)
    public static class ShadowPage {
        @RealObject PdfDocument.Page page;

        @Implementation
        protected void finish() {
            // The canvas's recorded text history is read first, and only then does the real finish
            // run.
            ShadowCanvas canvas = Shadow.extract(page.getCanvas());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < canvas.getTextHistoryCount(); i++)
                text.append('(').append(canvas.getDrawnTextEvent(i).text).append(") Tj\n");
            pages.add(text.toString());
            // @Direct calls PdfDocument.Page's own finish rather than this shadow method, which
            // would otherwise call itself again.
            reflector(PageReflector.class, page).finish();
        }
    }

    @ForType(PdfDocument.Page.class)
    interface PageReflector {
        @Direct
        void finish();
    }
}
