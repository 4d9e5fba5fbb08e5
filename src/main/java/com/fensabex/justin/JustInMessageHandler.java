package com.fensabex.justin;

import com.fensabex.justsuite.JustSuiteMessageHandler;

import java.util.ArrayList;

import org.xml.sax.SAXException;

// =============================================================================
/**
 * Custom MessageHandler that collects the repeated dbValue, name and preset
 * fields of a JustIn message into lists.
 *
 */
class JustInMessageHandler extends JustSuiteMessageHandler
{
    ArrayList<Double> dbValues;
    ArrayList<String> names;
    ArrayList<String> presets;

    public JustInMessageHandler()
    {
    }

    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        
        // reset the list fields for every new document; they are created on
        // demand in startProcessPendingField():
        dbValues = null;
        names = null;
        presets = null;
    }
    
    @Override
    public void endDocument() throws SAXException
    {
        // now that the document is complete, set the special list fields into the
        // KeyValueDictionary where the superclass editing methods expect to find
        // them:
        if (dbValues != null)
            kvd.set("dbValue", dbValues);
        if (names != null)
            kvd.set("name", names);
        if (presets != null)
            kvd.set("preset", presets);
        
        super.endDocument();
    }

    @Override
    public void startProcessPendingField()
    {
        if (pendingField.equals("dbValue")) {
            if (dbValues == null) {
                dbValues = new ArrayList<Double>(8);
            }
        }
        else if (pendingField.equals("name")) {
            if (names == null) {
                names = new ArrayList<String>();
            }
        }
        else if (pendingField.equals("preset")) {
            if (presets == null) {
                presets = new ArrayList<String>();
            }
        }
    }
    
    @Override
    public boolean endProcessPendingField()
    {
        if (pendingData == null)
            return false;
        
        // else, flush the accumulated value from the pending field:
        String pd = pendingData.toString();
        
        if (pendingField.equals("dbValue")) {
            if (pd.equals("-inf"))
                dbValues.add(Double.NEGATIVE_INFINITY);
            else
                dbValues.add(Double.valueOf(pd));
            return true;
        }
        else if (pendingField.equals("name")) {
            names.add(pd);
            return true;
        }
        else if (pendingField.equals("preset")) {
            presets.add(pd);
            return true;
        }

        // didn't handle it
        return false;
    }
}
