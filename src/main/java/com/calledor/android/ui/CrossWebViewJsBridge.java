/*
 * Lets page JavaScript call annotated Java methods through the WebView's confirm dialog. A page
 * that loads /crossapi.js gets the script served by shouldInterceptLoadRequest; its Crossapi(url,
 * argv, callback) stores the callback in a pool and sends a "CrossApiBridge:" JSON bundle through
 * confirm(). onJsConfirm parses that bundle and looks the url up in m_interface, which
 * importJavascriptInterface fills from annotated methods. invokeBridge then runs the method on the
 * UI thread with a ConfirmBridgeContext. That context's setReturn evaluates
 * window.CrossapiCallback(isAsync, id, result), which passes the result back to the stored
 * callback.
 */
package com.calledor.android.ui;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CrossWebViewJsBridge {
    /**
     * One registered entry: the receiver, the reflected method and whether it was marked async,
     * which later decides whether the page keeps its callback after the first reply.
     */
    private static class InterfaceMethod {
        public Object m_target;
        public Method m_method;
        public boolean m_isAsyncInterface;
        public InterfaceMethod(Object target,Method method, boolean isAsyncInterface){
            m_target = target;
            m_method = method;
            m_isAsyncInterface = isAsyncInterface;
        }
    }

    /**
     * Context for one page call: arguments are read from the call's argv object, and replies are
     * routed to the page callback by its id.
     */
    private static class ConfirmBridgeContext implements CrossWebViewJsContext{
        JSONObject m_argv;
        int m_callbackId;
        CrossWebView m_webview;
        /**
         * Set by invokeBridge just before the method runs; until then it is false, so a reply
         * marks the callback for removal after one use.
         */
        boolean m_isAsync;

        public ConfirmBridgeContext(JSONObject argv,int callbackId,CrossWebView webView) throws Exception {
            m_argv = argv;
            m_callbackId = callbackId;
            m_webview =webView;
        }

        private void setIsAsync(boolean isAsync){
            m_isAsync = isAsync;
        }

        /**
         * A JSONArray value yields its elements as strings, skipping empty ones; any other value
         * yields a one-element list. A missing key, a null argv or any other exception gives an
         * empty list. For example, {"ids":[1,"",2]} gives ["1","2"] and {"n":5} gives ["5"].
         */
        @Override
        public List<String> getParameters(String key) {
            try{
                List<String> resultArray = new ArrayList<>();
                Object result = m_argv.get(key);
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

        /**
         * Returns the first value, or "" when there is none, so callers can test for a missing
         * argument with equals("").
         */
        @Override
        public String getParameter(String key) {
            List<String> result = getParameters(key);
            if( result == null || result.size() == 0 ){
                return "";
            }
            return result.get(0);
        }

        /**
         * org.json returns null from names() for an empty object, so the exception path is what
         * makes an empty argv produce an empty set.
         */
        @Override
        public Set<String> getParameterNames() {
            try{
                Set<String> set = new HashSet<>();
                JSONArray names = m_argv.names();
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
         * The result is spliced in as raw script, so it must be a valid JavaScript expression such
         * as JSON text. For example, sync id 3 with {"code":0} produces
         * window.CrossapiCallback(false,3,{"code":0});. Evaluation is posted to the UI thread of
         * the Activity that owns the WebView.
         */
        @Override
        public void setReturn(String result) {
            try{
                String js = "window.CrossapiCallback(";
                if( m_isAsync == false ){
                    js += "false,";
                }
                else{
                    js += "true,";
                }
                js += m_callbackId+",";
                js += result+");";

                final String data = js;
                Log.d("crossapi response",data);

                ((Activity)m_webview.getContext()).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                    m_webview.evaluateJavascript(data);
                            }
                        }
                );
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Wraps the reply in a {code, msg, data} envelope and a null message becomes "". org.json
         * drops a key whose value is null, so setReturn(1, "x", null) sends {"code":1,"msg":"x"}.
         */
        @Override
        public void setReturn(int code, String message, Object data) {
            try{
                if( message == null ){
                    message = "";
                }
                JSONObject result = new JSONObject();
                result.put("code",code);
                result.put("msg",message);
                result.put("data",data);

                String res = result.toString();
                this.setReturn(res);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    CrossWebView m_webView;
    /**
     * Keys are lower-case "interface/method" paths; onJsConfirm and the /meta methods read it, and
     * re-importing the same path replaces the earlier entry.
     */
    Map<String,InterfaceMethod> m_interface = new HashMap<String,InterfaceMethod>();
    public CrossWebViewJsBridge(CrossWebView webView){
        m_webView = webView;
        this.importMetaJavascript();
    }

    /**
     * Registers /meta/has and /meta/list in the constructor, so both are always present. has
     * reports whether a lower-cased api path is registered, and list returns every registered key.
     */
    private void importMetaJavascript(){
        this.importJavascriptInterface("/meta", new Object() {
                    @CrossWebViewJsInterface
                    public void has( final CrossWebViewJsContext bridge ){
                        String api = bridge.getParameter("api").toLowerCase();
                        // A missing api argument comes back as "" from getParameter, which yields
                        // error code 1 rather than a false answer.
                        if( api.equals("") ){
                            bridge.setReturn(1,"缺少API参数",null);
                            return;
                        }
                        if( !m_interface.containsKey(api) ){
                            bridge.setReturn(0,"",false);
                        }
                        else{
                            bridge.setReturn(0,"",true);
                        }
                    }

                    @CrossWebViewJsInterface
                    public void list(final CrossWebViewJsContext bridge){
                        JSONArray result = new JSONArray();
                        for( Map.Entry<String, InterfaceMethod> singleObject : m_interface.entrySet() ){
                            String objectName = singleObject.getKey();
                            result.put(objectName);
                        }
                        bridge.setReturn(0,"",result);
                    }
                }
        );
    }

    /**
     * Scans the target's public methods, including inherited ones, for either bridge annotation.
     * Only methods with exactly one parameter that accepts a CrossWebViewJsContext are kept. For
     * example, "/User" with method getName registers "/user/getname".
     */
    public void importJavascriptInterface(String interfaceName, Object interfaceTarget ){
        interfaceName = interfaceName.toLowerCase();
        Class<?> t = interfaceTarget.getClass();
        Method[] interfaceMethods = t.getMethods();

        for( Method singleMethod:interfaceMethods ){
            Annotation[] annotations = singleMethod.getAnnotations();
            boolean isJavascriptInterface = false;
            boolean isJavascriptAsyncInterface = false;
            // The first matching annotation found decides the mode; the loop stops there.
            for (Annotation singleAnnotion : annotations) {
                if (singleAnnotion.annotationType().isAssignableFrom(CrossWebViewJsInterface.class)) {
                    isJavascriptInterface = true;
                    break;
                } else if (singleAnnotion.annotationType().isAssignableFrom(CrossWebViewJsAsyncInterface.class)) {
                    isJavascriptAsyncInterface = true;
                    break;
                }
            }

            if( !isJavascriptInterface && !isJavascriptAsyncInterface ){
                continue;
            }

            //必须是指定参数类型
            Class<?>[] singleMethodParameters = singleMethod.getParameterTypes();
            if( (singleMethodParameters.length != 1) || !(singleMethodParameters[0].isAssignableFrom(CrossWebViewJsContext.class)) ){
                continue;
            }

            String interfaceFullName = interfaceName+"/"+singleMethod.getName().toLowerCase();
            //实例化接口指示对象
            InterfaceMethod singleInterfaceInfo = new InterfaceMethod(interfaceTarget,singleMethod,isJavascriptAsyncInterface);
            m_interface.put(interfaceFullName,singleInterfaceInfo);
        }
    }

    /**
     * Returns false when the text lacks the prefix or fails to parse or read, so the dialog is not
     * a bridge call. It returns true once a reply or an invocation has been scheduled. The
     * expected bundle is {"url":..., "argv":{...}, "callback":n}.
     */
    public boolean onJsConfirm(String data){
        try {
            String headPrefix = "CrossApiBridge:";
            if( !data.startsWith(headPrefix) ){
                return false;
            }
            data = data.substring(headPrefix.length());
            JSONTokener tokener = new JSONTokener(data);
            JSONObject invokeInfo = (JSONObject)tokener.nextValue();
            String url = invokeInfo.getString("url");
            Object argv =  invokeInfo.get("argv");
            int callbackId = invokeInfo.getInt("callback");
            // The context is built before validation so that error replies can still reach the
            // page callback; an argv that is not an object is passed as null.
            final ConfirmBridgeContext bridge = new ConfirmBridgeContext((argv instanceof JSONObject) ? (JSONObject)argv : null,callbackId,m_webView);

            if( !m_interface.containsKey(url.toLowerCase()) ){
                bridge.setReturn(1, "没有找到指定的api", null);
            }
            else if( ! (argv instanceof JSONObject) ) {
                bridge.setReturn(1, "参数不是合法的json对象", null);
            }
            else{
            invokeBridge(m_interface.get(url.toLowerCase()),bridge);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The async flag is set before the call, so every reply the method makes carries it. An
     * InvocationTargetException is unwrapped so the page sees the method's own exception message.
     */
    private void invokeBridge(final InterfaceMethod methodInfo, final ConfirmBridgeContext bridge){
        ((Activity)m_webView.getContext()).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bridge.setIsAsync(methodInfo.m_isAsyncInterface);
                            methodInfo.m_method.invoke(methodInfo.m_target,bridge);
                        } catch ( InvocationTargetException e ){
                            bridge.setReturn(1, e.getCause().getMessage(), null);
                            e.printStackTrace();
                        } catch ( Exception e ) {
                            bridge.setReturn(1, e.getMessage(), null);
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    // Serves the page-side script of the bridge when /crossapi.js is requested
    public WebResourceResponse shouldInterceptLoadRequest( String url ){
        Uri urlInfo = Uri.parse(url);
        // Only the path is compared, ignoring case, so any host or query string that requests
        // /crossapi.js matches; every other URL returns null.
        if( (urlInfo == null) ||
                (urlInfo.getPath() == null) ||
                (urlInfo.getPath().toLowerCase().equals("/crossapi.js") == false) ){
            return null;
        }

        // Callback ids are indexes into the pool array. CrossapiCallback clears a slot unless
        // isAsync is true, so async interfaces can reply more than once. A missing argv becomes {}
        // and a missing callback becomes a no-op.
        String data = new String() +
                "var CrossapiCallbackPool = [];\n" +
                "var CrossapiCallback = function(isAsync,callbackId,data){\n" +
                "CrossapiCallbackPool[callbackId](data);" +
                "if( isAsync == false ){CrossapiCallbackPool[callbackId] = null;}\n" +
                "}\n" +
                "var CrossapiNoop = function(){};" +
                "var Crossapi = function(url,argv,callback){\n" +
                "   if( !argv ){" +
                "        argv = {};" +
                "   }" +
                "   if( !callback ){" +
                "       callback = CrossapiNoop;" +
                "   }" +
                "\tCrossapiCallbackPool.push(callback);" +
                "\n" +
                "\tvar callbackId = CrossapiCallbackPool.length - 1;\n" +
                "\tvar bundle = {\n" +
                "\t\turl:url,\n" +
                "\t\targv:argv,\n" +
                "\t\tcallback:callbackId,\n" +
                "\t};\n" +
                "\tvar prefix = \"CrossApiBridge:\"+JSON.stringify(bundle);\n" +
                "\tconfirm(prefix);\n" +
                "}\n" ;
        InputStream is = new ByteArrayInputStream(data.getBytes());
        return new WebResourceResponse("text/plain","utf-8",is);
    }
}
