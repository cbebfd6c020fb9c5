/*
 * Registry of FTicket entries keyed by string id. It runs a ticket's validator on a value and
 * turns the outcome into a string, and it can be iterated over its key/ticket entries.
 */
package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FormulaTicketer<T> implements Serializable ,Iterable<Map.Entry<String, FTicket<T>>> {
    private static final long serialVersionUID = 1L;
    public static final String CACHE_KEY = "FormulaTicketer";
    private Map<String, FTicket<T>> tickets = new HashMap<>();

    /**
     * key an unique id
     * v check alg
     * @param key
     * @param v
     */
    public void addTicket(String key, FTicket<T> v){
        // Adding a key that is already present replaces the earlier ticket.
        tickets.put(key,v);
    }



    /**
     * Returns null when no ticket or no validator is registered for the key, "" when validation
     * passes, and the exception's message when the validator throws, such as NotNullValidate's
     * formatted text.
     */
    public String validate(String key, T v){
        FTicket<T> ticket = tickets.get(key);
        if (ticket == null || ticket.getValidate() == null) {
            return null;
        }
        try{
            ticket.getValidate().validate(v,ticket);
            return "";
        }catch (Exception e){
            return e.getMessage();
        }

    }

    @Override
    public Iterator<Map.Entry<String, FTicket<T>>> iterator() {
        return tickets.entrySet().iterator();
    }
}
