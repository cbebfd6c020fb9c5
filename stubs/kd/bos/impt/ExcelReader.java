// Stand-in for the host platform: reads an Excel workbook sheet by sheet and streams each sheet's XML through a sheet handler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ExcelReader {
    public ExcelReader() {
    }

    /** Every sheet of the workbook in order; the handler gets each row, and endDocument after each sheet. */
    public void read(InputStream in, SheetHandler handler) {
        try (OPCPackage pkg = OPCPackage.open(in)) {
            XSSFReader reader = new XSSFReader(pkg);
            List<String> names = new ArrayList<>();
            XSSFReader.SheetIterator named = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (named.hasNext()) {
                named.next().close();
                names.add(named.getSheetName());
            }
            handler.setSheetNames(names);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            while (sheets.hasNext()) {
                try (InputStream sheet = sheets.next()) {
                    handler.init(reader.getSharedStringsTable(), reader.getStylesTable(), sheets.getSheetName());
                    XMLReader xml = factory.newSAXParser().getXMLReader();
                    xml.setContentHandler(handler);
                    xml.parse(new InputSource(sheet));
                }
            }
        } catch (kd.bos.exception.KDBizException e) {
            // a handler's refusal: the cause of the reading error, which tells its words
            throw new kd.bos.exception.KDBizException(e, kd.bos.exception.BosErrorCode.systemError, e.getMessage());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (OpenXML4JException | SAXException | ParserConfigurationException e) {
            throw new IllegalStateException("cannot read the workbook: " + e.getMessage(), e);
        }
    }
}
