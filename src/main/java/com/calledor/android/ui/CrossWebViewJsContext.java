/*
 * Contract given to each bridged method: it reads call arguments by name and sends a result back
 * to the caller.
 */
package com.calledor.android.ui;

import java.util.List;
import java.util.Set;

public interface CrossWebViewJsContext {
    List<String> getParameters( String argName );
    String getParameter( String argName );
    Set<String> getParameterNames();
    void setReturn( String data );
    void setReturn( int code, String msg, Object data );
}
