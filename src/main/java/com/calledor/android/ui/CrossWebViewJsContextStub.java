/*
 * Runs bridged methods without a WebView. Arguments come from a JSONObject given at construction,
 * and each reply goes to a FinishListener instead of page script. A method annotated for the
 * bridge can therefore be called directly from Java with the same context interface. Parameter
 * reading follows the same rules as the WebView context: arrays become lists of non-empty strings,
 * and errors become empty results.
 */
package com.calledor.android.ui;

import com.calledor.android.util.FinishListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrossWebViewJsContextStub implements CrossWebViewJsContext {
    private FinishListener<Object> m_callback;
    private org.json.JSONObject m_args;

    public CrossWebViewJsContextStub(
            JSONObject args,
            FinishListener<Object> callback
    ) {
        m_args = args;
        m_callback = callback;
    }

    /**
     * A missing key or a null m_args falls into the catch and yields an empty list.
     */
    @Override
    public List<String> getParameters(String argName) {
        try{
            List<String> resultArray = new ArrayList<>();
            Object result = m_args.get(argName);
            if( result instanceof JSONArray ) {
                JSONArray resultJsonArray = (JSONArray) result;
                for (int i = 0; i != resultJsonArray.length(); i++) {
                    String single = resultJsonArray.get(i).toString();
                    if (!single.isEmpty()) {
                        resultArray.add(single);
                    }
                }
            }else{
                resultArray.add(result.toString());
            }
            return resultArray;
        }
        catch ( Exception e ){
            return new ArrayList<>();
        }
    }

    @Override
    public String getParameter(String argName) {
        List<String> result = getParameters(argName);
        if( result == null || result.size() == 0 ){
            return "";
        }
        return result.get(0);
    }

    @Override
    public Set<String> getParameterNames() {
        try{
            Set<String> set = new HashSet<>();
            JSONArray names = m_args.names();
            for( int i = 0;i != names.length();i++ ){
                set.add(names.get(i).toString());
            }
            return set;
        }
        catch ( Exception e ){
            return new HashSet<>();
        }
    }

    /**
     * A plain string reply is reported as success: code 0, an empty message, and the string as
     * data.
     */
    @Override
    public void setReturn(String data) {
        m_callback.onFinish(0,"",data);
    }

    @Override
    public void setReturn(int code, String msg, Object data) {
        m_callback.onFinish(code,msg,data);
    }
}
