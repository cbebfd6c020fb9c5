/*
 * Reads an XML export template from the attachment file service, and either indexes its top-level
 * report and unitcat elements by lower-cased code or rewrites their datafile attributes and saves
 * the result to a local file. Both public methods call initDocument, which parses a fresh copy on
 * each call, so edits made by createXML never change the stored template. createXML takes a map
 * from element code to a map of table code to generated data file name. Those names go onto a
 * report's basetable and subtable children and onto unitcat elements themselves, and the result is
 * written pretty-printed in GBK.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class JqExportXMLOperator {
    /**
     * Turns off external general and parameter entity resolution and external DTD loading before
     * the read. Any failure, such as a missing file, malformed XML or an unsupported parser
     * feature, is rethrown as a KDBizException that carries only the message. The stream is closed
     * by try-with-resources on both paths.
     */
    private static Document initDocument(String url){
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try(InputStream ins = fileService.getInputStream(url)){
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(ins);
            return document;
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }
    /**
     * 获取模板下所有Report的Element
     *
     * @param url
     * @return
     */
    public static Map<String, Element> getReportElement(String url) {
        Document document = initDocument(url);
        Element root = document.getRootElement();
        Iterator<Element> reportIterator = root.elementIterator("report");
        Map<String,Element> result = new HashMap<String, Element>(16);
        while(reportIterator.hasNext()){
            Element report = reportIterator.next();
            String code = report.attributeValue("code");
            // Keys are lower-cased with Locale.ENGLISH so the result does not depend on the
            // server's default locale. A report without a code attribute yields null here and
            // throws a NullPointerException. If two reports share a code, the later one wins.
            result.put(code.toLowerCase(Locale.ENGLISH),report);
        }
        Iterator<Element> unitcatIterator = root.elementIterator("unitcat");
        while(unitcatIterator.hasNext()){
            Element unitcat = unitcatIterator.next();
            String code = unitcat.attributeValue("code");
            // Unitcats go into the same map after all reports, so a unitcat whose lower-cased code
            // equals a report's replaces that report's entry.
            result.put(code.toLowerCase(Locale.ENGLISH),unitcat);
        }
        return result;
    }

    /**
     * 替换xml中各表节点的datafile属性值;
     * @param url
     * @param xmlFileName
     * @param exportFileInfo
     * @return
     */
    public static File createXML(String url,String xmlFileName, Map<String, Map<String, String>> exportFileInfo){
        // getName drops any directory part, so "a/b/x.xml" becomes "x.xml", created relative to
        // the process working directory.
        File file = new File(FilenameUtils.getName(xmlFileName));
        Document document = initDocument(url);
        Element root = document.getRootElement();
        Iterator<Element> reportIterator = root.elementIterator("report");
        while(reportIterator.hasNext()){
            Element report = reportIterator.next();
            String reportCode = report.attributeValue("code");//报表模板编码；tempnum
            // Unlike getReportElement, this lookup is case-sensitive on the code exactly as
            // written in the XML.
            if(exportFileInfo.containsKey(reportCode)){
                //表模板表名与生成的文件名Map；
                Map<String,String> table2FileMap = exportFileInfo.get(reportCode);
                //获取baseTable子节点
                Element baseTable = report.element("basetable");
               // element returns only the first basetable child; any further basetable elements
               // are left untouched.
               if(baseTable != null ){
                   String tableCode = baseTable.attributeValue("code");
                   if(table2FileMap.containsKey(tableCode)){
                       baseTable.setAttributeValue("datafile",table2FileMap.get(tableCode));
                   }
               }

                //获取所有子表
                Iterator<Element> subTableIterator = report.elementIterator("subtable");
                while(subTableIterator.hasNext()){
                    Element subTable = subTableIterator.next();
                    String tableCode = subTable.attributeValue("code");
                    if(table2FileMap.containsKey(tableCode)){
                        subTable.setAttributeValue("datafile",table2FileMap.get(tableCode));
                    }
                }
            }
        }
        Iterator<Element> unitcatIterator = root.elementIterator("unitcat");
        while(unitcatIterator.hasNext()){
            Element unitcat = unitcatIterator.next();
            String unitcatCode = unitcat.attributeValue("code");

            if(exportFileInfo.containsKey(unitcatCode)){
                Map<String,String> table2FileMap = exportFileInfo.get(unitcatCode);
                // A unitcat uses its own code as both the outer and inner key, e.g. {"U1": {"U1":
                // "u1.dat"}} sets datafile="u1.dat" on unitcat U1.
                if(table2FileMap.containsKey(unitcatCode)){
                    unitcat.setAttributeValue("datafile",table2FileMap.get(unitcatCode));
                }
            }
        }
        OutputFormat outputFormat = OutputFormat.createPrettyPrint();
        // The encoding controls both the XML declaration and the bytes the writer emits.
        outputFormat.setEncoding("GBK");
        XMLWriter writer = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writer = new XMLWriter(out,outputFormat);
            writer.write(document);
            writer.close();
        } catch (Exception exception) {
            throw new KDBizException(exception.getMessage());
        }finally{
            // The finally block closes the writer and the stream even when writing fails. It
            // swallows close errors so they cannot replace the KDBizException already being
            // thrown.
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException ex) {
                    //忽略
                }
            }
            if(out != null){
                try {
                    out.close();
                } catch (IOException ex) {
                    //忽略
                }
            }
        }
        return file;
    }
}
