function arrangeProvider(list, up) {
    var i = list.selectedIndex;
    if (i < 0) return;
    var j = up ? i - 1 : i + 1;
    if (j < 0 || j >= list.options.length) return;
    var a = list.options[i], b = list.options[j];
    var text = a.text, value = a.value;
    a.text = b.text; a.value = b.value;
    b.text = text; b.value = value;
    list.selectedIndex = j;
}
