// Stand-in for the SDK's scanning script. The SDK replaces the two quoted placeholders with the
// overrides JSON and the native interface object before injecting it into an ad page.
(function (config, nativeInterface) {
    var toNative = nativeInterface.interface_toNative;
    if (!config || config.scanning_enabled === false) {
        toNative.postDebugMessage("scanning off");
        return;
    }
    window.addEventListener("error", function (event) {
        toNative.postWerrorMessage(JSON.stringify({propertyId: config.propertyId, message: String(event.message)}));
    });
    window.addEventListener("load", function () {
        var scripts = document.getElementsByTagName("script").length;
        toNative.postOneOffScanResultMessage(JSON.stringify({propertyId: config.propertyId, url: location.href, scripts: scripts}));
    });
})('$lorvemex_si', '$lorvemex_in');
