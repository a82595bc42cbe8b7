(function () {
    if (window.WebViewJavascriptBridge) return;
    var callbacks = {};
    var uniqueId = 1;
    window.WebViewJavascriptBridge = {
        callHandler: function (handlerName, data, responseCallback) {
            var message = {handlerName: handlerName, data: typeof data === 'string' ? data : JSON.stringify(data)};
            if (responseCallback) {
                var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
                callbacks[callbackId] = responseCallback;
                message.callbackId = callbackId;
            }
            window.EsignNativeBridge.postMessage(JSON.stringify(message));
        },
        _handleResponse: function (callbackId, data) {
            var callback = callbacks[callbackId];
            delete callbacks[callbackId];
            if (callback) callback(data);
        }
    };
    document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
