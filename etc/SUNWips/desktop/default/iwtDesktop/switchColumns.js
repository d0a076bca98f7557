function switchColumns(a, b) {
    var texts = [], values = [];
    for (var i = 0; i < a.options.length; i++) {
        texts[i] = a.options[i].text;
        values[i] = a.options[i].value;
    }
    a.options.length = 0;
    performColumnSubstitution(b, a);
    for (var i = 0; i < texts.length; i++) {
        b.options[b.options.length] = new Option(texts[i], values[i]);
    }
}
