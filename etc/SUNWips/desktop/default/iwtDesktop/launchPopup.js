function launchPopup(url, name, width, height) {
    var w = window.open(url, name.replace(/[^A-Za-z0-9_]/g, "_"),
        "width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes");
    if (w) w.focus();
}
