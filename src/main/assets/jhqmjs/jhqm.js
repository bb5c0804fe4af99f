// The page side of the androidinfo bridge, evaluated in the page by injectJHQMJS.
// JsUtils drops these whole-line comments before the script is evaluated.
// jhqmJS.call(msg, info, cb) sends msg and info to the native side; cb gets each answer, a JSON text or undefined.
// Callbacks stay registered: nativeHandler and backHandler answer the same call again and again.
window.jhqmJS = window.jhqmJS || (function () {
    var seq = 0;
    var pending = {};
    return {
        call: function (msg, info, cb) {
            var cbId = 'jhqm' + (++seq);
            if (cb) {
                pending[cbId] = cb;
            }
            var text = (info === undefined || typeof info === 'string') ? info : JSON.stringify(info);
            return window.androidinfo.onJHQMJSMSG(cbId, msg, text);
        },
        _onResult: function (cbId, value) {
            var cb = pending[cbId];
            if (cb) {
                cb(value);
            }
        }
    };
})();
