// Stand-in for the host platform: puts a text watermark on every page of a PDF.
package kd.bos.fileservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

public class WatermarkUtil {
    /**
     * Writes the PDF read from in to out with the text drawn diagonally and faintly on each page.
     * The built-in font has Latin characters only; others are left out of the mark.
     */
    public static void pdfWatermarkTxt(OutputStream out, InputStream in, String text) throws IOException {
        String mark = text == null ? "" : text.replaceAll("[^\\x20-\\x7E]", "");
        try (PDDocument doc = PDDocument.load(in)) {
            if (!mark.trim().isEmpty()) {
                for (PDPage page : doc.getPages()) {
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page,
                            PDPageContentStream.AppendMode.APPEND, true, true)) {
                        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                        gs.setNonStrokingAlphaConstant(0.2f);
                        cs.setGraphicsStateParameters(gs);
                        cs.beginText();
                        cs.setFont(PDType1Font.HELVETICA_BOLD, 36);
                        float w = page.getMediaBox().getWidth();
                        float h = page.getMediaBox().getHeight();
                        cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(45), w / 4, h / 4));
                        cs.showText(mark);
                        cs.endText();
                    }
                }
            }
            doc.save(out);
        }
    }
}
