// Stand-in for the host platform: numbering rules kept in memory: each entity numbers upwards from 1 with its
// prefix ("<ENTITY NUMBER>-000001"); recycled numbers are given out again first.
package kd.bos.coderule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class LocalCodeRuleService implements ICodeRuleService {
    private static final Map<String, Integer> NEXT = new HashMap<>();
    private static final Map<String, Deque<String>> RECYCLED = new HashMap<>();

    private static String format(String entityNumber, int seq) {
        return String.format("%s-%06d", entityNumber.toUpperCase(), seq);
    }

    @Override
    public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    @Override
    public synchronized String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Deque<String> r = RECYCLED.get(entityNumber);
        if (r != null && !r.isEmpty()) {
            return r.peekFirst();
        }
        return format(entityNumber, NEXT.getOrDefault(entityNumber, 1));
    }

    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Deque<String> r = RECYCLED.get(entityNumber);
        if (r != null && !r.isEmpty()) {
            return r.pollFirst();
        }
        int seq = NEXT.getOrDefault(entityNumber, 1);
        NEXT.put(entityNumber, seq + 1);
        return format(entityNumber, seq);
    }

    @Override
    public synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, dataEntity, orgId);
        }
        return numbers;
    }

    @Override
    public synchronized boolean recycleNumber(CodeRuleInfo rule, DynamicObject dataEntity, String number) {
        if (rule == null || number == null) {
            return false;
        }
        RECYCLED.computeIfAbsent(rule.getEntityNumber(), k -> new ArrayDeque<>()).addLast(number);
        return true;
    }

    @Override
    public synchronized void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId, String[] numbers) {
        for (String n : numbers) {
            recycleNumber(new CodeRuleInfo(entityNumber), null, n);
        }
    }
}
