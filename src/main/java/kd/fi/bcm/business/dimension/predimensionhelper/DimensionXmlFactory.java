package kd.fi.bcm.business.dimension.predimensionhelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;

public class DimensionXmlFactory {
    private static final String FOLDER = "predimension/";

    /**
     * The preset member tree of a system dimension, read from predimension/&lt;dimension number&gt;.xml: the root
     * element is the dimension's root member, each nested "member" element a preset member (number, name, and
     * optionally "on", the model flag it depends on, "fiscalyears", or "bizrule", a catalog of business rules, or a period's start "effmonth", "effday", end "expmonth", "expday" and previous period "lastperiod", or an account's type "accounttype"). Null when the dimension has no preset file.
     */
    public static AbstractDimensionMemTree getXmlTreemodel(String dimensionNumber) {
        try (InputStream in = DimensionXmlFactory.class.getClassLoader().getResourceAsStream(FOLDER + dimensionNumber + ".xml")) {
            if (in == null) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            return readMember(root, 1);
        } catch (Exception e) {
            throw new KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("维度 %1$s 的预置结构读取失败：%2$s", "DimensionXmlFactory_0", "fi-bcm-business"), dimensionNumber, e.getMessage()));
        }
    }

    private static PresetDimensionMemTree readMember(Element element, int level) {
        PresetDimensionMemTree member = new PresetDimensionMemTree();
        member.setNumber(element.getAttribute("number"));
        member.setLevel(level);
        String name = element.getAttribute("name");
        member.setName(name.isEmpty() ? element.getAttribute("number") : name);
        String flag = element.getAttribute("on");
        member.setModelFlag(flag.isEmpty() ? null : flag);
        member.setFiscalYears(Boolean.parseBoolean(element.getAttribute("fiscalyears")));
        member.setBizRule(Boolean.parseBoolean(element.getAttribute("bizrule")));
        for (String field : new String[]{"effmonth", "effday", "expmonth", "expday", "lastperiod", "accounttype"}) {
            if (element.hasAttribute(field)) {
                member.setField(field, element.getAttribute(field));
            }
        }
        List<AbstractDimensionMemTree> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && "member".equals(node.getNodeName())) {
                children.add(readMember((Element) node, level + 1));
            }
        }
        member.setChildren(children);
        return member;
    }
}
