function removeProvider(list) {
    var i = list.selectedIndex;
    if (i < 0) return;
    location.href = "[url:/DesktopServlet?action=remove&provider=]" + escape(list.options[i].value);
}
