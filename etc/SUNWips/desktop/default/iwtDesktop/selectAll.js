function selectAll(form) {
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.options && e.multiple) {
            for (var j = 0; j < e.options.length; j++) {
                e.options[j].selected = true;
            }
        }
    }
}
